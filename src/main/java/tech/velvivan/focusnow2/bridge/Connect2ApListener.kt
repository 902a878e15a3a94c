/*
 * Adapts Wi-Fi connection events to the bridge build. Success delegates to the Connect2ApSuccess
 * callback, while plain failure, authentication-key failure and disconnection are only logged.
 */
package tech.velvivan.focusnow2.bridge

import tech.velvivan.headband.wifi.WifiController
import tech.velvivan.headband.wifi.listener.WifiConnectListener

internal class Connect2ApListener(private val doSuccess: Connect2ApSuccess) : WifiConnectListener {
    override fun onWifiConnectSuccess() {
        this.doSuccess()
    }

    override fun onWifiConnectFailed() {
        d("onWifiConnectFailed")
    }

    override fun onAuthKeyFailed() {
        d("onAuthKeyFailed")
        // On an authentication-key failure the Wi-Fi receiver is cleared as well, just as it is on
        // success.
        WifiController.clearReceiver()
    }

    override fun onWifiDisConnected() {
        d("onWifiDisConnected")
    }
}
