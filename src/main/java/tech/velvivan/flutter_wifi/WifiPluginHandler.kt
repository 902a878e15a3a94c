/*
 * Answers Flutter method-channel calls for Wi-Fi on Android, with onMethodCall sending each method
 * name to a handler. Handlers that need location permission run in a main-thread coroutine and
 * suspend in requestLocationPermission. That continuation waits in continuationMap under a request
 * code until onRequestPermissionsResult resumes it with the grant outcome. The Wi-Fi broadcast
 * receiver is registered at construction and unregistered in onDetachFromEngine. That method also
 * deletes saved networks whose SSIDs were gathered in ssidsToBeRemovedOnExit. The host must set
 * activity for permission requests and settings navigation to do anything.
 */
package tech.velvivan.flutter_wifi

import android.Manifest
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

import androidx.core.app.ActivityCompat

import com.yl.lib.privacy_proxy.PrivacyPermissionProxy
import com.yl.lib.privacy_proxy.PrivacyProxyCall
import com.yl.lib.privacy_proxy.PrivacyProxyCallJava

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import timber.log.Timber

class WifiPluginHandler(private val context: Context) :
  MethodCallHandler, PluginRegistry.RequestPermissionsResultListener {

  private val wifiManager =
    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
  private val connectivityManager =
    context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  /**
   * Handed to connect to fill. onDetachFromEngine removes configured networks with these exact
   * SSIDs and then empties the set.
   */
  private val ssidsToBeRemovedOnExit = mutableSetOf<String>()

  /**
   * While this is null, requestLocationPermission answers false without asking, and
   * navigateToWifiSetting opens nothing but still replies.
   */
  var activity: Activity? = null

  /**
   * Each pending permission request is stored under its request code, and it is removed when its
   * result arrives.
   */
  private val continuationMap: MutableMap<Int, Continuation<Boolean>> = mutableMapOf()

  private val wifiBroadcastReceiver = WifiBroadcastReceiver()

  /**
   * Registering in the constructor means onDetachFromEngine must run to unregister the receiver
   * from context.
   */
  init {
    registerWifiReceiver()
  }

  private fun registerWifiReceiver() {
    // WIFI_STATE_CHANGED_ACTION、NETWORK_STATE_CHANGED_ACTION 是隐式广播
    IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION).apply {
      addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
    }.also { intentFilter ->
      context.registerReceiver(wifiBroadcastReceiver, intentFilter)
    }
  }

  /**
   * Any method name not listed here gets notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "scanWifiList" -> scanWifiList(result)

      "connect" -> connect(
        call,
        result,
        connectivityManager,
        wifiManager,
        ssidsToBeRemovedOnExit
      )

      "isLocationServiceEnabled" -> isLocationServiceEnabled(result)

      "navigateToWifiSetting" -> navigateToWifiSetting(result)

      "getCurrentWifi" -> getCurrentWifi(result)

      "isEnabled" -> isEnabled(result)

      "setEnabled" -> setEnabled(call, result)

      "forceWifiUsage" -> forceWifiUsage(
        call,
        result,
        connectivityManager
      )


      else -> result.notImplemented()
    }
  }

  private fun getCurrentWifi(result: Result) {
    println("WifiPluginHandler" + " getCurrentWifi")
    // The coroutine lets the handler wait for the permission dialog without blocking, and the
    // reply is sent from inside it.
    MainScope().launch {
      val isGranted = requestLocationPermission()
      if (isGranted) {
        val connectionInfo = wifiManager.connectionInfo
        // Surrounding quotes are stripped from the SSID, so a name reported as "Home" with its
        // quote marks is sent as Home. Frequency is in MHz and signalStrength is the RSSI in dBm.
        val map = mapOf(
          Pair("ssid", PrivacyProxyCall.Proxy.getSSID(connectionInfo).replace("\"", "")),
          Pair("bssid", PrivacyProxyCall.Proxy.getBSSID(connectionInfo)),
          Pair("frequency", connectionInfo.frequency),
          Pair("signalStrength", connectionInfo.rssi),
          Pair("ipAddress", PrivacyProxyCallJava.getIpAddress(connectionInfo))
        )
        result.success(map)
      } else {
        result.error("failed", "user denied", null)
      }
    }
  }

  private fun setEnabled(call: MethodCall, result: Result) {
    val isEnable = call.argument<Boolean>("isEnable")
    // If the isEnable argument is missing, the call is rejected before Wi-Fi is touched.
    if (isEnable == null) {
      result.error("参数错误", "setEnabled 参数 isEnable 不能为空", null)
      return
    }
    val setEnabled = wifiManager.setWifiEnabled(isEnable)
    result.success(setEnabled)
  }

  private fun isEnabled(result: Result) {
    result.success(PrivacyProxyCallJava.isWifiEnabled(wifiManager))
  }

  fun onDetachFromEngine() {
    // Unregistering throws if the receiver is not registered. Catching the error lets the network
    // cleanup below still run.
    try {
      context.unregisterReceiver(wifiBroadcastReceiver)
    } catch (e: Exception) {
      Timber.e(e)
    }

    // Removal happens only while fine location is granted. Otherwise the SSIDs are skipped, but
    // the set is still cleared afterwards.
    ssidsToBeRemovedOnExit.forEach { ssid ->
      if (ActivityCompat.checkSelfPermission(
          context,
          Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
      ) {
        // The raw SSID field is compared exactly, so the stored strings must match the configured
        // form, including any quotes.
        PrivacyProxyCall.Proxy.getConfiguredNetworks(wifiManager)
          .filter { it.SSID == ssid }
          .forEach { config ->
            wifiManager.removeNetwork(config.networkId)
          }
      }
    }

    ssidsToBeRemovedOnExit.clear()
  }

  private fun scanWifiList(result: Result) {
    println("WifiPluginHandler" + " scanWifiList")
    MainScope().launch {
      // The scan runs whether or not the permission was granted
      requestLocationPermission()

      try {
        // This resolves to the top-level scanWifiList(Context) in WifiUtil, not to this method.
        // That function waits for the scan results broadcast, or returns the last results at once
        // if startScan is refused.
        val list = scanWifiList(context)
        println(list)
        // Each ScanResult becomes a map whose level is the RSSI in dBm and whose frequency is in
        // MHz.
        result.success(ArrayList(list.map { scanResult ->
          mapOf(
            Pair("ssid", scanResult.SSID.replace("\"", "")),
            Pair("bssid", scanResult.BSSID),
            Pair("level", scanResult.level),
            Pair("capabilities", scanResult.capabilities),
            Pair("frequency", scanResult.frequency)
          )
        }))

      } catch (e: Exception) {
        e.printStackTrace()
        // The error code is the exception message, or an empty string when the exception has none.
        result.error(e.message ?: "", e.message, "")
      }
    }
  }

  private fun isLocationServiceEnabled(result: Result) {
    val isHWJXR01Device = Build.MODEL == "xstv-848" && Build.MANUFACTURER == "xstv"

    // Location is always reported as enabled on this device
    if (isHWJXR01Device) {
      result.success(true)
    } else {
      val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      var isEnabled = false
      // If either provider is on, the answer is true, for example GPS off with network location
      // on. A thrown exception leaves the answer false.
      try {
        val gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        isEnabled = gps_enabled || network_enabled
      } catch (ex: Exception) {
      }
      result.success(isEnabled)
    }
  }

  private fun navigateToWifiSetting(result: Result) {
    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
    activity?.startActivity(intent)
    // Replies with an empty string even when no activity was set and no settings screen opened.
    result.success("")
  }

  /**
   * Returns true at once when permission is already granted. Otherwise the coroutine stays
   * suspended until onRequestPermissionsResult receives the matching code.
   */
  private suspend fun requestLocationPermission(): Boolean {
    if (activity == null) {
      return false
    }
    return suspendCoroutine { continuation ->
      if (activity?.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        continuation.resume(true)
      } else {
        // Each pending request gets its own code, one above the highest in use
        val requestCode = (continuationMap.keys.maxOrNull() ?: REQUEST_LOCATION) + 1
        // With no requests pending, the first code is 56790, and a second overlapping request gets
        // 56791.
        continuationMap[requestCode] = continuation
        println("WifiPluginHandler" + " requestPermissions $requestCode")
        activity?.let {
          PrivacyPermissionProxy.Proxy.requestPermissions(
            it,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            requestCode
          )
        }
      }
    }
  }

  /**
   * Only codes found in continuationMap are handled. The entry is removed before resuming, so each
   * continuation resumes once.
   */
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ): Boolean {
    println("WifiPluginHandler" + " onRequestPermissionsResult $requestCode" + " " + grantResults.size)
    if (continuationMap.containsKey(requestCode)) {
      val continuation = continuationMap[requestCode]
      continuationMap.remove(requestCode)
      // Only the first grant result is checked. An empty array, as from a cancelled dialog, counts
      // as a denial.
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        continuation?.resume(true)
      } else {
        continuation?.resume(false)
      }
    }
    // Reports the event as not handled, even when a continuation was resumed.
    return false
  }

  companion object {
    private const val REQUEST_LOCATION = 56789
  }
}
