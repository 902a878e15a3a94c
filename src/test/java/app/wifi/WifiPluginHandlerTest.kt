/*
 * Drives the Wi-Fi handler through a method channel under Robolectric. The first test checks that
 * a secured connect becomes a network suggestion carrying the password and that a refused scan
 * still answers with the last results. The second checks that on Android 9 a join-once network is
 * removed together with the saved ones.
 */
package app.wifi

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import example.DartSide
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers

/** The app.wifi handler, served on a channel of its own (the host serves flutter_wifi's). */
@RunWith(RobolectricTestRunner::class)
class WifiPluginHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val handler = WifiPluginHandler(app)
    /**
     * The handler is bound to a channel named wifi on a bare executor, so calls reach it without
     * any activity.
     */
    private val dart = DartSide(DartExecutor().also { MethodChannel(it, "wifi").setMethodCallHandler(handler) })
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @Test
    fun securedNetworkGetsItsPasswordAndARefusedScanIsAnswered() {
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Queued rather than run now: it fires while dart.call idles the looper, after the connect
        // request has been sent. It then tells each network callback registered by that point that
        // network 8 is available.
        Handler(Looper.getMainLooper()).post { connectivity.networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(8)) } }
        assertEquals(0, dart.call("wifi", "connect", mapOf("ssid" to "office", "password" to "12345678", "security" to "WPA")))
        assertEquals("12345678", wifi.networkSuggestions.single().passphrase)

        // The system refuses (throttles) the scan and no results broadcast comes: the last results, none, are answered.
        shadowOf(wifi).setStartScanSucceeds(false)
        shadowOf(wifi).setScanResults(emptyList())
        assertEquals(emptyList<Any>(), dart.call("wifi", "scanWifiList"))
    }

    @Test
    fun belowAndroid10AJoinOnceNetworkIsRemovedWithTheSavedOnes() {
        // Forces SDK_INT to Android 9 for this test only; the finally block restores a later level
        // even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            assertEquals(0, dart.call("wifi", "connect", mapOf("ssid" to "cafe", "joinOnce" to true)))
            handler.removeSavedNetworks()
            assertEquals(emptyList<Any>(), wifi.configuredNetworks)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }
}
