/*
 * Maps Wi-Fi state broadcasts to WifiStateListener calls, one for each of the four known states.
 */
package tech.velvivan.headband.wifi.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.util.Log

import tech.velvivan.headband.wifi.listener.WifiStateListener

class WifiEnableReceiver(val listener: WifiStateListener) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing extra reads as 0, which is WIFI_STATE_DISABLING, so it reports disabling.
        // Other values, such as WIFI_STATE_UNKNOWN, match no branch and report nothing.
        val wifiState: Int = intent!!.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)
        Log.i(TAG, "action is $wifiState")
        when (wifiState) {
            WifiManager.WIFI_STATE_DISABLING -> listener.onWifiDisabling()
            WifiManager.WIFI_STATE_DISABLED -> listener.onWifiDisabled()
            WifiManager.WIFI_STATE_ENABLING -> listener.onWifiEnabling()
            WifiManager.WIFI_STATE_ENABLED -> listener.onWifiEnabled()
        }
    }

    companion object {
        private const val TAG = "WifiEnableReceiver"
    }
}
