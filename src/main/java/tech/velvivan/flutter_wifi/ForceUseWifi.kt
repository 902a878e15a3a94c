/*
 * Either requests a Wi-Fi network or releases the process's network binding, and answers the
 * Flutter call with a ForceUsageResultCode. A request hands the result and ConnectivityManager to
 * UseWifiCallback. From API 26 the platform's timeout overload bounds the request; older versions
 * use a main-dispatcher timer that checks callback.resultCalled. A release calls
 * bindProcessToNetwork(null) and maps its boolean through getForceWifiResult.
 */
package tech.velvivan.flutter_wifi

import android.net.ConnectivityManager
import app.wifi.UseWifiCallback
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun forceWifiUsage(
    call: MethodCall,
    result: MethodChannel.Result,
    connectivityManager: ConnectivityManager
) {
    val useWifi: Boolean = call.argument<Boolean>("useWifi") ?: false
    // The timeout is in milliseconds and defaults to 5000 when absent.
    val timeout: Int = call.argument<Int>("timeout") ?: 5000
    Log.d("FlutterWifiPlugin", "forceWifiUsage useWifi=${useWifi} timeout=$timeout")

    if (useWifi) {
        val networkRequestBuilder = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val request = networkRequestBuilder.build()
        val callback = UseWifiCallback(result, connectivityManager)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connectivityManager.requestNetwork(
                request,
                callback,
                timeout
            )
        } else {
            connectivityManager.requestNetwork(
                request,
                callback
            )

            // With the default 5000, after five seconds a callback whose resultCalled is still
            // false is unregistered and the call gets Timeout; otherwise the timer does nothing.
            GlobalScope.launch(Dispatchers.Main) {
                delay(timeout.toLong())
                if (!callback.resultCalled) {
                    connectivityManager.unregisterNetworkCallback(callback)
                    result.success(ForceUsageResultCode.Timeout.code)
                }
            }
        }
    } else {
        // Passing null clears the process binding; true maps to Success and false to
        // NetworkInvalid.
        val isBound = connectivityManager.bindProcessToNetwork(null)

        result.success(getForceWifiResult(isBound))
    }
}

fun getForceWifiResult(isSuccess: Boolean): Int {
    return if (isSuccess) {
        ForceUsageResultCode.Success.code
    } else {
        ForceUsageResultCode.NetworkInvalid.code
    }
}
