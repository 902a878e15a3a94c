/*
 * Answers a pending Flutter method call once a requested Wi-Fi network becomes available or the
 * request ends unavailable, switching to the main dispatcher before touching the result.
 */
package app.wifi

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import tech.velvivan.flutter_wifi.ForceUsageResultCode

/**
 * 强制使用 wifi 时需要 receive onAvailable 后再发送result通知
 */
class UseWifiCallback(val result: MethodChannel.Result, val connectivityManager: ConnectivityManager): ConnectivityManager.NetworkCallback() {

    var resultCalled = false

    override fun onAvailable(network: Network) {
        GlobalScope.launch(Dispatchers.Main) {
            Log.d(TAG, "UseWifiCallback.onAvailable $network")
            // Unregistering before binding stops further callbacks for this request from reaching
            // this code.
            connectivityManager.unregisterNetworkCallback(this@UseWifiCallback)
            resultCalled = true
            val bindWifi = connectivityManager.bindProcessToNetwork(network)
            // A successful bind maps to Success and a failed one to NetworkInvalid through
            // WifiUsageHelper.networkResultCode.
            result.success(WifiUsageHelper.networkResultCode(bindWifi))
        }
    }

    override fun onUnavailable() {
        GlobalScope.launch(Dispatchers.Main) {
            Log.d(TAG, "UseWifiCallback.onUnavailable")
            resultCalled = true
            result.success(ForceUsageResultCode.Timeout.code)
        }
    }
}
