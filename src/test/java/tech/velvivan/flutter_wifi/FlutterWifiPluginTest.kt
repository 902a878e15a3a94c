/*
 * Drives the Wi-Fi plugin's method channel from a DartSide on MainActivity's engine, with the
 * WifiManager, ConnectivityManager and LocationManager shadows acting as the phone. A channel call
 * returns only once its reply comes. Anything the phone must do while a call is pending is
 * therefore queued beforehand with then, which posts it twice on the main looper so it runs after
 * the call's own work has started. One test lowers SDK_INT to reach the paths below Android 8 and
 * restores it in finally.
 */
package tech.velvivan.flutter_wifi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import example.DartSide
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import tech.velvivan.meditation_2c_flutter.MainActivity

@RunWith(RobolectricTestRunner::class)
class FlutterWifiPluginTest {
    private val channel = "tech.velvivan/flutter_wifi"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity.flutterEngine.dartExecutor)
    private val wifi = shadowOf(activity.getSystemService(Context.WIFI_SERVICE) as WifiManager)
    private val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val connectivity = shadowOf(connectivityManager)

    /** Runs [phone] on the main looper after the next call has started (and its coroutine run). */
    private fun then(phone: () -> Unit) = Handler(Looper.getMainLooper()).let { it.post { it.post(phone) } }

    @Test
    fun dartScansConnectsAndForcesWifiOnTheHost() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        wifi.setScanResults(listOf(ScanResult().apply {
            SSID = "headband"; BSSID = "00:11:22:33:44:55"; level = -40; capabilities = "[WPA2-PSK]"; frequency = 2412
        }))
        // The current connection, distinct from the scanned network: getCurrentWifi must report
        // this SSID and frequency.
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("home"); shadowOf(it).setFrequency(5180) })
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)

        // Each scan result becomes a map of exactly these five keys; the whole list is compared,
        // so an extra or renamed key fails.
        assertEquals(listOf(mapOf("ssid" to "headband", "bssid" to "00:11:22:33:44:55", "level" to -40,
            "capabilities" to "[WPA2-PSK]", "frequency" to 2412)), dart.call(channel, "scanWifiList"))
        val current = dart.call(channel, "getCurrentWifi") as Map<*, *>
        assertEquals("home" to 5180, current["ssid"] to current["frequency"])
        assertEquals(true, dart.call(channel, "isLocationServiceEnabled"))
        // connect answers 0 here, with location permission already granted.
        assertEquals(0, dart.call(channel, "connect", mapOf("ssid" to "home")))
        // setEnabled(false) answers true, and the shadow's state then reads as disabled through
        // isEnabled.
        assertEquals(true, dart.call(channel, "setEnabled", mapOf("isEnable" to false)))
        assertEquals(false, dart.call(channel, "isEnabled"))

        // The phone finds the headband's network after the request: the process is bound to it.
        then { connectivity.networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(7)) } }
        // forceWifiUsage waits for a network callback; the queued onAvailable hands it network 7,
        // which the plugin binds to the process before answering Success.
        assertEquals(ForceUsageResultCode.Success.code, dart.call(channel, "forceWifiUsage", mapOf("useWifi" to true)))
        assertEquals(ShadowNetwork.newInstance(7), connectivityManager.boundNetworkForProcess)
        then { connectivity.networkCallbacks.toList().forEach { it.onUnavailable() } }
        // With onUnavailable queued instead, the same request ends with the Timeout code; the
        // timeout argument is 100 ms.
        assertEquals(ForceUsageResultCode.Timeout.code, dart.call(channel, "forceWifiUsage", mapOf("useWifi" to true, "timeout" to 100)))
    }

    @Test
    fun securedNetworkGetsItsPasswordAndARefusedScanIsAnswered() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        then { connectivity.networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(8)) } }
        assertEquals(0, dart.call(channel, "connect", mapOf("ssid" to "office", "password" to "12345678", "security" to "WPA")))
        // The password reaches the network suggestion the plugin adds; single() also checks that
        // exactly one suggestion was added.
        assertEquals("12345678", (activity.getSystemService(Context.WIFI_SERVICE) as WifiManager).networkSuggestions.single().passphrase)

        // The system refuses (throttles) the scan and no results broadcast comes: the last results, none, are answered.
        wifi.setStartScanSucceeds(false)
        wifi.setScanResults(emptyList())
        assertEquals(emptyList<Any>(), dart.call(channel, "scanWifiList"))
    }

    @Test
    fun belowAndroid8TheWifiTimeoutRepliesOnTheMainThreadAndAJoinOnceNetworkIsRemoved() {
        // SDK_INT is a static field, so from here the plugin takes its branches for Android 7.1
        // until finally restores it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            assertEquals(0, dart.call(channel, "connect", mapOf("ssid" to "cafe", "joinOnce" to true)))
            // Below Android 8 the host's own timer ends forceWifiUsage; Flutter takes replies on the main thread only.
            var replied: Pair<Any?, Thread>? = null
            // Called directly with a hand-made Result so the replying thread can be recorded,
            // which a channel call would not show.
            forceWifiUsage(MethodCall("forceWifiUsage", mapOf("useWifi" to true, "timeout" to 100)), object : MethodChannel.Result {
                override fun success(result: Any?) { replied = result to Thread.currentThread() }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            }, connectivityManager)
            // Up to 5 s of looper time for the host's 100 ms timer to fire and reply.
            DartSide.waitUntil(5000) { replied != null }
            assertEquals(ForceUsageResultCode.Timeout.code to Looper.getMainLooper().thread, replied)

            activity.flutterEngine.destroy()
            // After the engine is destroyed, the network joined with joinOnce is no longer among
            // the configured networks.
            assertEquals(emptyList<Any>(), (activity.getSystemService(Context.WIFI_SERVICE) as WifiManager).configuredNetworks)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun mistakesAndDenialAreAnsweredAsErrors() {
        // connect without an ssid and setEnabled without isEnable both answer an Error carrying
        // this code.
        assertEquals("参数错误", (dart.call(channel, "connect", mapOf("password" to "x")) as MethodChannel.Error).code)
        assertEquals("参数错误", (dart.call(channel, "setEnabled") as MethodChannel.Error).code)
        // The user denies location in the system dialog; the answer reaches the plugin through the host.
        then {
            val asked = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // getCurrentWifi first asks for location; the queued denial makes it answer an Error whose
        // message is "user denied".
        assertEquals("user denied", (dart.call(channel, "getCurrentWifi") as MethodChannel.Error).message)
    }
}
