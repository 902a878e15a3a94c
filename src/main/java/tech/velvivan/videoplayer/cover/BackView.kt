/*
 * A title bar that inflates its own layout, shows text set through setTitle, and makes its back
 * icon act like the system back action of the hosting Activity.
 */
package tech.velvivan.videoplayer.cover

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.velvivan.videoplayer.R

class BackView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                         defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.back_view, this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            // A click does nothing when the view's context is not an Activity itself, such as a
            // wrapping context.
            if (context is Activity) {
                context.onBackPressed()
            }
        }
    }

    fun setTitle(text: String) {
        val tv = findViewById<TextView>(R.id.tv_title)
        tv.text = text
    }


}
