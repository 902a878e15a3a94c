/*
 * Callbacks for a connect attempt: bad key, success, failure, disconnection.
 */
package tech.velvivan.headband.wifi.listener

interface WifiConnectListener {
    fun onAuthKeyFailed()
    fun onWifiConnectSuccess()
    fun onWifiConnectFailed()
    fun onWifiDisConnected()
}
