/*
 * Callback that WifiScanReceiver fires for every broadcast it gets.
 */
package tech.velvivan.headband.wifi.listener

interface WifiScanListener {
    fun onScanResultReady()
}
