/*
 * Handles a successful Wi-Fi connection by clearing the receiver, dismissing the loading dialog
 * and dropping every pending task on the activity's handler, then starting the build.
 */
package tech.velvivan.focusnow2.bridge

import tech.velvivan.headband.wifi.WifiController

internal class Connect2ApSuccess(private val activity: BridgeBuilderBuildActivity) : () -> Unit {
    override fun invoke() {
        d("onWifiConnectSuccess")
        WifiController.clearReceiver()
        activity.dismissLoadingDialog()
        activity.handler.removeCallbacksAndMessages(null)
        activity.build()
    }
}
