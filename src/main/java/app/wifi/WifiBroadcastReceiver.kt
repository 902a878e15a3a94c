/*
 * Logs Wi-Fi broadcasts. onReceive logs every action and ignores a null intent. The Wi-Fi-state
 * and network-state actions then go to helpers that log the extra each one carries, while other
 * actions are logged by name only.
 */
package app.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.util.Log

class WifiBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "WifiBroadcastReceiver"
    }

    fun logNetworkInfo(intent: Intent) {
        val info = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
        Log.i(TAG, "EXTRA_NETWORK_INFO is $info")
    }

    fun logWifiState(intent: Intent) {
        // The value is -1 when the intent carries no state extra.
        val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)
        Log.i(TAG, "EXTRA_WIFI_STATE is $state")
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i(TAG, "onReceive ${intent?.action}")
        if (intent == null) {
            return
        }
        when (intent.action) {
            WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                logWifiState(intent)
            }
            WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                logNetworkInfo(intent)
            }
        }
    }
}
