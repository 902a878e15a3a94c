/*
 * Callbacks WifiEnableReceiver fires, one per Wi-Fi radio state.
 */
package tech.velvivan.headband.wifi.listener

interface WifiStateListener {
    fun onWifiDisabled()
    fun onWifiEnabled()
    fun onWifiDisabling()
    fun onWifiEnabling()
}
