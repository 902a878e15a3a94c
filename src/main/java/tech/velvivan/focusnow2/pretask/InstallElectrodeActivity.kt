/*
 * Shows a pretask screen that plays an electrode installation video through a proxied URI and
 * tells the user how to fit three electrodes. The next button is enabled at once and opens the
 * bridge builder screen, closing this one.
 */
package tech.velvivan.focusnow2.pretask

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import tech.velvivan.focusnow2.bridge.BridgeBuilderActivity
import tech.velvivan.focusnow2.video.proxyUri
import tech.velvivan.headbanddemo.R

class InstallElectrodeActivity : PreTaskActivity() {
    companion object {
        /**
         * Built once on first use and shared by every getVideoUri call.
         */
        val url by lazy {
            "https://resources.example/ToC/courses/tutorial/install.mp4"
        }
    }

    override fun getVideoUri(): Uri = url.proxyUri()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The marquee tip is hidden, and the instructions go in the second tip view.
        findViewById<AlwaysMarqueeTextView>(R.id.tv_tip).visibility = View.GONE
        findViewById<TextView>(R.id.tv_tip2).text = "取出3个电极装到头环对应位置，注意电极区分方向，将电极上的缺口对应到电极安装槽的凸起"
        findViewById<AppCompatButton>(R.id.btn_next).run {
            isEnabled = true
        }
        findViewById<AppCompatButton>(R.id.btn_next).setOnClickListener {
            startActivity(Intent(this@InstallElectrodeActivity, BridgeBuilderActivity::class.java))
            finish()
        }
    }

    /**
     * Finishes directly without calling super, so back always just closes this screen.
     */
    override fun onBackPressed() {
        finish()
    }
}
