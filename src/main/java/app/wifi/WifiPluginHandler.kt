/*
 * Answers Flutter method-channel calls about Wi-Fi. onMethodCall sends each method name to a
 * handler here, except "connect" and "forceWifiUsage", which go to helper objects. Calls that wait
 * on location permission suspend in requestLocationPermission, which parks a continuation in
 * pendingPermissionRequests under a request code until onRequestPermissionsResult resumes it, so
 * the host must set activity and forward permission results. A WifiBroadcastReceiver is registered
 * on construction and unregistered by removeSavedNetworks, which also removes configured networks
 * whose SSIDs are in savedSsids.
 */
package app.wifi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.yl.lib.privacy_proxy.PrivacyPermissionProxy
import com.yl.lib.privacy_proxy.PrivacyProxyCall
import com.yl.lib.privacy_proxy.PrivacyProxyCallJava
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import timber.log.Timber

internal const val TAG = "FlutterWifiPlugin"

class WifiPluginHandler(context: Context) : MethodChannel.MethodCallHandler,

    PluginRegistry.RequestPermissionsResultListener {
    companion object

    /**
     * Without an activity, requestLocationPermission answers false at once, and
     * navigateToWifiSettings opens nothing but still reports success.
     */
    var activity: Activity? = null

    private val context = context
    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Passed to WifiConnectHelper.connect; removeSavedNetworks removes matching configured
     * networks and then empties it.
     */
    private val savedSsids = mutableSetOf<String>()
    /**
     * Maps each outstanding permission request code to the coroutine waiting for its answer; an
     * entry is removed as soon as its result arrives.
     */
    private val pendingPermissionRequests = mutableMapOf<Int, Continuation<Boolean>>()
    private val wifiBroadcastReceiver = WifiBroadcastReceiver()

    /**
     * The receiver stays registered from construction until removeSavedNetworks unregisters it.
     */
    init {
        registerWifiReceiver()
    }

    private fun getCurrentWifi(result: MethodChannel.Result) {
        println("WifiPluginHandler getCurrentWifi")
        // Runs on the main dispatcher so the permission wait suspends instead of blocking, and
        // result is answered once from inside the coroutine.
        MainScope().launch {
            // 请求权限
            val permissionResult = requestLocationPermission()
            if (!permissionResult) {
                result.error("failed", "user denied", null)
                return@launch
            }

            val wifiInfo = wifiManager.connectionInfo
            // Android reports a UTF-8 SSID wrapped in double quotes; every quote is stripped, so
            // "Home" in quotes becomes Home.
            val ssid = PrivacyProxyCall.Proxy.getSSID(wifiInfo).replace("\"", "")
            result.success(
                mapOf(
                    "ssid" to ssid,
                    "bssid" to PrivacyProxyCall.Proxy.getBSSID(wifiInfo),
                    "frequency" to wifiInfo.frequency,
                    "signalStrength" to wifiInfo.rssi,
                    "ipAddress" to PrivacyProxyCallJava.getIpAddress(wifiInfo)
                )
            )
        }
    }

    private fun isWifiEnabled(result: MethodChannel.Result) {
        result.success(PrivacyProxyCallJava.isWifiEnabled(wifiManager))
    }


    private fun isLocationServiceEnabled(result: MethodChannel.Result) {
        // This model and manufacturer pair is answered true without asking LocationManager.
        if (Build.MODEL == "xstv-848" && Build.MANUFACTURER == "xstv") {
            result.success(true)
            return
        }
        var isEnable = false
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Location counts as enabled if either the GPS or the network provider is on; if the query
        // throws, false is answered.
        try {
            val gps: Boolean = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network: Boolean = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            isEnable = gps || network
        } catch (e: Exception) {
        }
        result.success(isEnable)
    }

    private fun navigateToWifiSettings(result: MethodChannel.Result) {
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
        this.activity?.startActivity(intent)
        result.success("")
    }


    fun removeSavedNetworks() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // a repeated call only logs the error and goes on.
            this.context.unregisterReceiver(wifiBroadcastReceiver)
        } catch (e: java.lang.Exception) {
            Timber.e(e)
        }

        savedSsids.forEach { ssid ->
            if (ContextCompat.checkSelfPermission(
                    this.context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // Configured networks are matched by comparing their SSID field with the stored
                // string exactly, and removal happens only while fine location is granted.
                PrivacyProxyCall.Proxy.getConfiguredNetworks(wifiManager).filter { it.SSID == ssid }.forEach {
                    wifiManager.removeNetwork(it.networkId)
                }
            }
        }
        // The set is cleared whether or not any network was removed.
        savedSsids.clear()
    }

    // register wifi_enabling receiver
    private fun registerWifiReceiver() {
        val intentFilter = IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        context.registerReceiver(wifiBroadcastReceiver, intentFilter)
    }

    private suspend fun requestLocationPermission(): Boolean {
        if (this.activity == null) {
            return false
        }

        return suspendCoroutine<Boolean> { cont ->
            val currentActivity = this.activity
            if (currentActivity != null && currentActivity.checkSelfPermission(
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                cont.resume(true)

            } else {
                // 生成唯一的请求码
                val requestCode =
                    (pendingPermissionRequests.keys.toList().maxOrNull() ?: 56789) + 1
                pendingPermissionRequests[requestCode] = cont
                println("WifiPluginHandler requestPermissions $requestCode")
                // The continuation stays parked until onRequestPermissionsResult receives this
                // code.
                this.activity?.let {
                    PrivacyPermissionProxy.Proxy.requestPermissions(
                        it,
                        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                        requestCode
                    )
                }
            }
        }
    }

    private fun scanWifiList(result: MethodChannel.Result) {
        println("WifiPluginHandler scanWifiList")
        MainScope().launch {
            // Waits for the permission prompt to settle before scanning.
            this@WifiPluginHandler.requestLocationPermission()
            try {
                val scanResultList = fetchScanResults(context)
                println(scanResultList)
                // Each ScanResult becomes a map with quotes stripped from the SSID; level is the
                // signal strength in dBm.
                val scanResults = scanResultList.map { scanResult ->
                    val ssid = scanResult.SSID
                    mapOf(
                        "ssid" to ssid.replace("\"", ""),
                        "bssid" to scanResult.BSSID,
                        "level" to scanResult.level,
                        "capabilities" to scanResult.capabilities,
                        "frequency" to scanResult.frequency
                    )
                }
                // 成功返回
                result.success(scanResults.toList())
            } catch (e: Exception) {
                e.printStackTrace()
                // The error code is the exception message, or empty when there is none.
                result.error(e.message ?: "", e.message, "")
            }
        }
    }


    private fun setEnabled(call: MethodCall, result: MethodChannel.Result) {
        // A missing argument gives null and is reported as an error instead of changing anything.
        val isEnable = call.argument<Boolean>("isEnable")
        if (isEnable == null) {
            result.error("参数错误", "setEnabled 参数 isEnable 不能为空", null)
            return
        }
        result.success(wifiManager.setWifiEnabled(isEnable))
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result): Unit {
        when (call.method) {
            "connect" -> WifiConnectHelper.connect(call, result, connectivityManager, wifiManager, savedSsids)
            "getCurrentWifi" -> getCurrentWifi(result)
            "setEnabled" -> setEnabled(call, result)
            "isEnabled" -> isWifiEnabled(result)
            "scanWifiList" -> scanWifiList(result)
            "isLocationServiceEnabled" -> isLocationServiceEnabled(result)
            "navigateToWifiSetting" -> navigateToWifiSettings(result)
            "forceWifiUsage" -> WifiUsageHelper.forceWifiUsage(call, result, connectivityManager)
            else -> result.notImplemented()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        println("WifiPluginHandler onRequestPermissionsResult $requestCode ${grantResults.size}")
        // Only codes this handler issued are handled here.
        if (pendingPermissionRequests.containsKey(requestCode)) {
            val continuation = pendingPermissionRequests[requestCode]
            pendingPermissionRequests.remove(requestCode)
            // Only the first grant result is read, since each request asks for a single
            // permission; an empty array, as from an interrupted request, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                continuation?.resume(true)
            } else {
                continuation?.resume(false)
            }
        }
        // Returning false leaves the permission result available to other listeners.
        return false
    }
}
