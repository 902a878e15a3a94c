/*
 * Requests a Wi-Fi connection to one named network and suspends until the system reports it
 * available or unavailable. The specifier and request are built first, then a single callback
 * unregisters itself and resumes the coroutine with true or false.
 */
package tech.velvivan.focusnow2.bridge.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.PatternMatcher
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object WifiHelper {

    suspend fun connectToWifi(
        context: Context,
        ssid: String,
        password: String,
    ): Boolean = suspendCoroutine { continuation ->
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsidPattern(PatternMatcher(ssid, PatternMatcher.PATTERN_LITERAL))
            .apply {
                // With an empty password no passphrase is set, so the specifier describes an open
                // network.
                if (password.isNotEmpty()) {
                    setWpa2Passphrase(password)
                }
            }
            .build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.requestNetwork(
            request,
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Timber.d("on available $ssid $network")
                    // Unregisters and resumes even if the caller's coroutine was cancelled, so it
                    // does not wait forever with the request still registered.
                    cm.unregisterNetworkCallback(this)
                    continuation.resume(true)
                }

                override fun onUnavailable() {
                    Timber.e("on unavailable $ssid")
                    cm.unregisterNetworkCallback(this)
                    // Reports failure to the caller after releasing the request, the same order as
                    // onAvailable.
                    continuation.resume(false)
                }
            }
        )
    }
}
