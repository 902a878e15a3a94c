/*
 * Checks the headband detail screen for a headband paired directly through HeadbandManager. Its
 * firmware and battery are set through the native test hooks and the connected SSID through the
 * Wi-Fi manager's shadow. After the screen's fields are checked, an unbind confirmed in the dialog
 * must finish the screen and clear both HeadbandManager.headband and configureHeadband. Setup is
 * initialised before each test and the manager is stopped after it.
 */
package tech.velvivan.focusnow2.bridge

import android.content.Intent
import android.net.wifi.WifiInfo
import android.widget.TextView
import com.sun.jna.NativeLibrary
import example.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tech.velvivan.HeadbandSetup
import tech.velvivan.headband.HeadbandManager
import tech.velvivan.headband.configureHeadband
import tech.velvivan.headband.wifi.WifiController
import tech.velvivan.headbanddemo.R

@RunWith(RobolectricTestRunner::class)
class HeadbandDetailActivityTest {
    private val lib = NativeLibrary.getInstance("fusisdk")
    private val mac = "ac:cf:23:01:c3:d4"

    @Before
    fun setUp() = HeadbandSetup.init(RuntimeEnvironment.getApplication()) {}

    @After
    fun tearDown() = HeadbandManager.stop()

    @Test
    fun showsTheConfiguredHeadbandAndUnbindForgetsIt() {
        // The phone's current network is reported as "Home", which the screen shows as the
        // headband's SSID.
        shadowOf(WifiController.wifiManager).setConnectionInfo(WifiInfo.Builder().setSsid("Home".toByteArray()).build())
        // Pairing with a local address creates the native device that the next line looks up by
        // MAC.
        HeadbandManager.pair(mac, "Focus_Zen_C3D4", "127.0.0.1")
        val device = lib.getFunction("fusi_test_device").invokePointer(arrayOf(mac))
        lib.getFunction("fusi_test_set_firmware").invoke(arrayOf(device, "1.2.3"))
        // A level of 0.857 is expected to show as "85%" rather than "86%", so the fraction is
        // dropped, not rounded.
        lib.getFunction("fusi_test_set_battery").invoke(arrayOf(device, 0.857))

        val activity = Robolectric.buildActivity(HeadbandDetailActivity::class.java, Intent().putExtra("mac", mac)).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("Focus_Zen_C3D4", text(R.id.headband_detail_name))
        assertEquals("Home", text(R.id.headband_detail_ssid))
        assertEquals("1.2.3", text(R.id.headband_detail_version))
        assertEquals("85%", text(R.id.headband_detail_battery_level))
        assertEquals("device_info", text(R.id.tv_content))

        activity.findViewById<TextView>(R.id.btn_navbar_text).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.unbind_headband_confirm).performClick()
        // The screen finishes asynchronously after the unbind, so it is polled for up to 5 s.
        assertTrue(DartSide.waitUntil(5000) { activity.isFinishing })
        assertNull(HeadbandManager.headband)
        assertNull(configureHeadband)
    }
}
