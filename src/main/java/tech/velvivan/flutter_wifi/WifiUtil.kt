package tech.velvivan.flutter_wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

import com.yl.lib.privacy_proxy.PrivacyProxyCall

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun scanWifiList(context: Context): List<ScanResult> {
    return suspendCoroutine { continuation ->
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // lateinit lets the receiver unregister itself inside its own onReceive.
        lateinit var receiver: BroadcastReceiver
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                context?.unregisterReceiver(receiver)
                continuation.resume(PrivacyProxyCall.Proxy.getScanResults(wifiManager))
            }
        }
        // Register before starting the scan so the results broadcast cannot be missed. A scan the
        // system refuses or throttles may send none, so then the last results are answered at once.
        context.registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        if (!wifiManager.startScan()) {
            context.unregisterReceiver(receiver)
            continuation.resume(PrivacyProxyCall.Proxy.getScanResults(wifiManager))
        }
    }
}
