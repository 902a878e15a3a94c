/*
 * Tests the build step of the bridge wizard, where the headband is moved from its own access point
 * onto the home network. WizardPhone acts as a simulated phone and Focus1WifiModule as a simulated
 * headband. Before each test, Wi-Fi is turned on, the Wi-Fi permissions are granted and "C3D4" is
 * stored as the last used device. begin() opens the screen with the extras the home Wi-Fi screen
 * would pass, feeds it a scan, taps Begin and joins the headband's access point. The tests then
 * check the AT commands the headband receives, the saved headband, and the success or failure
 * outcome. A separate test checks that a cancelled WifiHelper.connectToWifi leaves no network
 * callback registered.
 */
package tech.velvivan.focusnow2.bridge

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import device.Focus1WifiModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import tech.velvivan.focusnow2.WizardPhone
import tech.velvivan.focusnow2.WizardPhone.network
import tech.velvivan.focusnow2.bridge.data.WifiInfo
import tech.velvivan.focusnow2.bridge.util.WifiHelper
import tech.velvivan.headband.configureHeadband
import tech.velvivan.headband.deprecated.PreferenceUtil
import tech.velvivan.headbanddemo.R

@RunWith(RobolectricTestRunner::class)
class BuildBridgeTest {
    /**
     * The target network uses the same values as "Home" in the home Wi-Fi screen's scan:
     * WPA2-secured on 2437 MHz.
     */
    private val home = WifiInfo("Home", "02:00:00:00:00:09", -60, 2437, "[WPA2-PSK-CCMP][ESS]")

    @Before
    fun phone() {
        WizardPhone.start()
        WizardPhone.wifiTurnsOn()
        WizardPhone.grant(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE)
        // "C3D4" matches the second access point. It is listed first at the check in begin() even
        // though "Focus_Now_A1B2" is stronger (-50 against -55) and comes first in the extras.
        PreferenceUtil.put(WizardPhone.app, "last_used_device", "C3D4")
    }

    @After
    fun settle() = WizardPhone.settle()

    /** The build screen as the home Wi-Fi screen opens it; the user picks the listed headband and taps Begin. */
    private fun begin(): BridgeBuilderBuildActivity {
        val aps = arrayListOf(WifiInfo("Focus_Now_A1B2", "02:00:00:00:00:01", -50, 2412, "[ESS]"),
            WifiInfo("Focus_Now_C3D4", "02:00:00:00:00:02", -55, 2412, "[ESS]"))
        val intent = Intent(WizardPhone.app, BridgeBuilderBuildActivity::class.java).putExtras(Bundle().apply {
            putSerializable("router_target", home)
            putString("pwd", "secret123")
            putSerializable("headband_aps", aps)
        })
        val screen = Robolectric.buildActivity(BridgeBuilderBuildActivity::class.java, intent).setup().get()
        // Simulated time advances before the scan results are fed in, so the screen has started
        // its scan when they arrive.
        WizardPhone.run(100)
        WizardPhone.scanFinds(network("Focus_Now_A1B2", "[ESS]", -50, 2412, "02:00:00:00:00:01"),
            network("Focus_Now_C3D4", "[ESS]", -55, 2412, "02:00:00:00:00:02"))
        WizardPhone.run(100)
        // the last used headband comes first and is chosen
        val list = screen.findViewById<RecyclerView>(R.id.rv_headband_wifi_list)
        assertEquals("C3D4", list.getChildAt(0).findViewById<TextView>(R.id.tv_available_headband_str).text.toString())
        screen.findViewById<View>(R.id.btn_begin).performClick()
        WizardPhone.run(100)
        // The phone joins the chosen headband's own access point, which is where the screen sends
        // its configuration commands.
        WizardPhone.joins("Focus_Now_C3D4")
        return screen
    }

    @Test
    fun aWifiRequestAnsweredAfterItsCallerIsCancelledEndsAndIsDropped() {
        val connectivity = shadowOf(WizardPhone.app.getSystemService(ConnectivityManager::class.java))
        // With Dispatchers.Unconfined, connectToWifi starts at once on this thread, so its network
        // callback is registered before the cancel on the next line.
        val job = GlobalScope.launch(Dispatchers.Unconfined) { WifiHelper.connectToWifi(WizardPhone.app, "Home", "secret123") }
        job.cancel()
        // The callbacks are copied first, so a callback that unregisters itself during onAvailable
        // does not disturb the iteration.
        connectivity.networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        assertTrue(connectivity.networkCallbacks.isEmpty())
        assertTrue(job.isCompleted)
    }

    @Test
    fun theHeadbandJoinsHomeWifiAndIsSaved() {
        Focus1WifiModule("Focus_", "C3D4", "AC:CF:23:00:C3:D4", emptyList()).use { module ->
            val screen = begin()
            // The run returns once station mode has been sent; the two commands before it carry
            // the SSID and the WPA2 key built from the router's capabilities and password.
            assertTrue(WizardPhone.run(60_000) { module.commands.contains("AT+WMODE=STA\r") })
            assertEquals(listOf("AT+WSSSID=Home\r", "AT+WSKEY=WPA2PSK,AES,secret123\r"), module.commands.take(2))
            // Joining the home network stands for the headband reappearing there after its switch.
            WizardPhone.joins("Home")
            assertTrue(WizardPhone.run(60_000) { WizardPhone.backToRoot.isNotEmpty() })
            // The MAC was given to the module in upper case but is saved in lower case.
            assertEquals("ac:cf:23:00:c3:d4", configureHeadband!!.mac)
            assertEquals(screen.getString(R.string.configure_success), screen.findViewById<TextView>(R.id.tv_build_result).text)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun aHeadbandThatNeverReappearsEndsOnTheFailureScreen() {
        // The use block returns the screen, so the module is already closed when the phone joins
        // the home network, and the headband is never found there.
        val screen = Focus1WifiModule("Focus_", "C3D4", "AC:CF:23:00:C3:D4", emptyList()).use { module ->
            val screen = begin()
            assertTrue(WizardPhone.run(60_000) { module.commands.contains("AT+WMODE=STA\r") })
            screen
        }
        WizardPhone.joins("Home")
        // Up to 90 s of simulated time is allowed for the screen to give up and start the error
        // screen.
        assertTrue(WizardPhone.run(90_000) { shadowOf(screen).peekNextStartedActivity() != null })
        assertEquals(BridgeBuildErrorActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals(screen.getString(R.string.configure_failed), screen.findViewById<TextView>(R.id.tv_build_result).text)
        // On failure the wizard does not return to its root screen.
        assertTrue(WizardPhone.backToRoot.isEmpty())
    }
}
