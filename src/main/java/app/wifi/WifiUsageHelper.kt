/*
 * Either binds the process to a Wi-Fi network or releases that binding, answering a Flutter method
 * call with a ForceUsageResultCode integer. Binding is asynchronous, since UseWifiCallback replies
 * once the request succeeds or times out, while release replies at once.
 */
package app.wifi

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import tech.velvivan.flutter_wifi.ForceUsageResultCode

object WifiUsageHelper {
    fun forceWifiUsage(call: MethodCall, result: MethodChannel.Result, connectivityManager: ConnectivityManager) {
        val useWifi = call.argument<Boolean>("useWifi") ?: false
        // timeout is in milliseconds and defaults to 5000; when it runs out, requestNetwork calls
        // onUnavailable on the callback, which reports Timeout.
        val timeout = call.argument<Int>("timeout") ?: 5000
        Log.d(TAG, "forceWifiUsage useWifi=$useWifi timeout=$timeout")

        if (useWifi) {
            connectivityManager.requestNetwork(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                UseWifiCallback(result, connectivityManager),
                timeout,
            )
        } else {
            // 解除进程与网络的绑定
            val bindNet = connectivityManager.bindProcessToNetwork(null)
            result.success(networkResultCode(bindNet))
        }
    }

    fun networkResultCode(bindNetworkToProcessSuc: Boolean): Int {
        val resultCode = if (bindNetworkToProcessSuc) {
            ForceUsageResultCode.Success
        } else {
            ForceUsageResultCode.NetworkInvalid
        }
        return resultCode.code
    }
}
