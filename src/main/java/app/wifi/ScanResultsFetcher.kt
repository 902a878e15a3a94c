package app.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import com.yl.lib.privacy_proxy.PrivacyProxyCall
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Starts a Wi-Fi scan and suspends until the scan results broadcast arrives, or until the system
 * refuses the scan.
 */
public suspend fun fetchScanResults(context: Context): List<ScanResult> = suspendCoroutine { continuation ->
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    val wifiScanResultsReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            c?.unregisterReceiver(this)
            val scanResults = PrivacyProxyCall.Proxy.getScanResults(wifiManager)
            continuation.resume(scanResults)
        }
    }

    // Registered before startScan so that a broadcast arriving right after the scan starts is
    // still caught.
    context.registerReceiver(
        wifiScanResultsReceiver,
        IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
    )
    // A scan the system refuses or throttles may send no results broadcast, so then the last
    // results are answered at once.
    if (!wifiManager.startScan()) {
        context.unregisterReceiver(wifiScanResultsReceiver)
        continuation.resume(PrivacyProxyCall.Proxy.getScanResults(wifiManager))
    }
}
