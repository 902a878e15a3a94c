/*
 * Closes the dialog, then calls loadResource with FocusResetHeadbandActivity's url and false,
 * passing a callback that opens FocusResetHeadbandActivity.
 */
package tech.velvivan.focusnow2.bridge

import android.content.Intent
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import tech.velvivan.focusnow2.pretask.loadResource

internal class ResetHeadbandClickListener(
        private val activity: BridgeBuilderBuildActivity,
        private val dialog: MaterialDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()

        val url = FocusResetHeadbandActivity.url

        activity.loadResource(url, false) {
            activity.startActivity(Intent(activity, FocusResetHeadbandActivity::class.java))
        }
    }
}
