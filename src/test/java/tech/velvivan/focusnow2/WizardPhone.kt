package tech.velvivan.focusnow2

import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import com.sun.net.httpserver.HttpServer
import example.DartSide
import java.net.InetAddress
import java.net.InetSocketAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import tech.velvivan.HeadbandSetup
import tech.velvivan.headband.HeadbandManager
import tech.velvivan.headband.wifi.WifiController

/**
 * The world around a wizard run: the video host on loopback, and the phone's Wi-Fi and location
 * as a user's phone behaves, driven through Robolectric's shadows.
 */
object WizardPhone {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /** The phone's Wi-Fi as the app holds it (WifiController keeps the first one it got). */
    private val wifi get() = shadowOf(WifiController.wifiManager)
    val backToRoot = mutableListOf<Context>()
    private var videoHost: HttpServer? = null

    /** The app's own init, the video host started and the video URLs' hosts pointed at it. */
    fun start() {
        backToRoot.clear()
        // animation frames come as app time passes, so the endless loading spinner can't run the clock ahead
        ShadowChoreographer.setPaused(true)
        HeadbandSetup.init(app) { backToRoot.add(it) }
        // as the power-on screen does on the way in: no keep-connected loop from an earlier run
        HeadbandManager.stop()
        // the Wi-Fi the app holds outlives a test: nothing scanned or joined yet
        wifi.setScanResults(emptyList())
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance())
        if (videoHost == null) {
            videoHost = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { exchange ->
                    val video = ByteArray(4096)
                    exchange.sendResponseHeaders(200, video.size.toLong())
                    exchange.responseBody.use { it.write(video) }
                }
                start()
            }
        }
        System.setProperty("videocache.origin", "http://127.0.0.1:${videoHost!!.address.port}")
    }

    fun location(on: Boolean) {
        val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun network(ssid: String, capabilities: String, level: Int, frequency: Int, bssid: String = "02:00:00:00:00:01"): ScanResult =
        ShadowScanResult.newInstance(ssid, bssid, capabilities, level, frequency)

    /** Wi-Fi switches on as the phone reports it. */
    fun wifiTurnsOn() {
        wifi.setWifiState(WifiManager.WIFI_STATE_ENABLED)
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED))
    }

    /** A scan finds these networks. */
    fun scanFinds(vararg networks: ScanResult) {
        wifi.setScanResults(networks.toList())
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    }

    /** The phone joins this network (with an address) and says so. */
    fun joins(ssid: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"))
        wifi.setConnectionInfo(info)
        val connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)
        app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected))
    }

    /** After a run: the keep-connected loop stopped and searches in flight finished (each holds a UDP socket and a thread). */
    fun settle() {
        HeadbandManager.stop()
        run(2_500)
    }

    /** Runs the main looper as app time passes (app time keeps up with real time, so UDP and timers agree), until done. */
    fun run(ms: Long, done: () -> Boolean = { false }): Boolean = DartSide.waitUntil(ms, done)
}
