/*
 * On network availability, unregisters this callback, marks the result answered, and replies with
 * the outcome of binding the process to that network.
 */
package tech.velvivan.flutter_wifi

import android.net.Network
import app.wifi.UseWifiCallback
import android.util.Log

internal fun UseWifiCallback.onAvailableWith(network: Network) {
  Log.d("FlutterWifiPlugin", "UseWifiCallback.onAvailable $network")

  connectivityManager.unregisterNetworkCallback(this)
  resultCalled = true
  result.success(getForceWifiResult(connectivityManager.bindProcessToNetwork(network)))
}
