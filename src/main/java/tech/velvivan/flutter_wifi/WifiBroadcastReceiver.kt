/*
 * Logs Wi-Fi radio and network state broadcasts. onReceive picks one of two private loggers by the
 * intent action, and each logger reads the extra that belongs to that action. Other actions and
 * null intents are ignored. It keeps no state and does nothing besides logging.
 */
package tech.velvivan.flutter_wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.util.Log

class WifiBroadcastReceiver : BroadcastReceiver() {

  override fun onReceive(
    context: Context?,
    intent: Intent?
  ) {
    Log.i(TAG, "onReceive " + intent?.action)
    when (intent?.action) {
      WifiManager.WIFI_STATE_CHANGED_ACTION -> {
        intent?.apply {
          onWifiStateChanged(intent)
        }
      }
      WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
        intent?.apply {
          onNetworkStateChanged(intent)
        }
      }
    }
  }

  companion object {
    private const val TAG = "WifiBroadcastReceiver"
  }

  private fun onWifiStateChanged(intent: Intent) {
    // When the intent carries no EXTRA_WIFI_STATE, -1 is logged.
    Log.i(
      TAG,
      "EXTRA_WIFI_STATE is " + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)
    )
  }

  private fun onNetworkStateChanged(intent: Intent) {
    Log.i(
      TAG,
      "EXTRA_NETWORK_INFO is " + intent.getParcelableExtra<NetworkInfo>(
        WifiManager.EXTRA_NETWORK_INFO
      )
    )
  }
}
