package tech.velvivan.focusnow2.router

import android.content.Intent
import tech.velvivan.commonlib.util.Utils
import tech.velvivan.focusnow2.pretask.InstallElectrodeActivity

/**
 * Opens screens from any context; the application context needs a new task for them.
 */
object FocusNowRouter {

    /**
     * The setup wizard's first screen: installing the electrode.
     */
    fun startDeviceChoose() {
        val intent = Intent(Utils.app, InstallElectrodeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        Utils.app.startActivity(intent)
    }
}
