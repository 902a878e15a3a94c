/*
 * Opens the host activity while a Focus1WifiModule is in use and plays the Dart side on
 * focus1_method. It pairs a headband, drives the found device through fusisdk's test functions and
 * checks that state, attention, battery, firmware and LED settings reach Dart. It also checks that
 * set* calls update FlutterGlobalHeadband, and that setup, unpair and an unknown method behave as
 * expected.
 */
package com.velvivan.focus1

import android.content.Intent
import com.sun.jna.NativeLibrary
import device.Focus1WifiModule
import example.DartSide
import example.DartSide.Companion.waitUntil
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.velvivan.HeadbandSetup
import tech.velvivan.focusnow2.bridge.BridgeActivity
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus
import tech.velvivan.meditation_2c_flutter.MainActivity
import tech.velvivan.headband.HeadbandManager

@RunWith(RobolectricTestRunner::class)
class Focus1PluginTest {
    /**
     * Loaded once per test instance; play and the lookups below call its functions by name.
     */
    private val lib = NativeLibrary.getInstance("fusisdk")
    /**
     * Stops HeadbandManager after each test, including one whose assertions failed.
     */
    @After
    fun tearDown() = HeadbandManager.stop()

    private fun play(function: String, vararg args: Any) = lib.getFunction(function).invoke(args)

    @Test
    fun pairedHeadbandReportsThroughFocus1Channels() = Focus1WifiModule("Focus_Zen_", "CD34", "aa:bb:cc:dd:ee:01", emptyList()).use {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine.dartExecutor)
        val m = "focus1_method"
        val configure = dart.listen("focus1_configure")
        val states = dart.listen("headband_state")
        val attention = dart.listen("focus1_attention")
        dart.call(m, "autoConnect")
        assertTrue(dart.call(m, "pair", mapOf("mac" to "aa:bb:cc:dd:ee:01", "name" to "Focus_Zen_CD34")) is MethodChannel.Error)
        dart.call(m, "pair", mapOf("mac" to "aa:bb:cc:dd:ee:01", "name" to "Focus_Zen_CD34", "ip" to "127.0.0.1"))
        assertTrue(waitUntil(3_000) { configure.lastOrNull() == "aa:bb:cc:dd:ee:01" })
        assertEquals("Focus_Zen_CD34", dart.call(m, "name"))

        // the search finds the paired headband and connects it; the device then reports
        val find = lib.getFunction("fusi_test_device")
        // fusi_test_device gives null until the search has connected the paired headband, so it is
        // polled for up to ten seconds.
        assertTrue(waitUntil(10_000) { find.invokePointer(arrayOf("aa:bb:cc:dd:ee:01")) != null })
        val device = find.invokePointer(arrayOf("aa:bb:cc:dd:ee:01"))
        play("fusi_test_set_battery", device, 0.5)
        play("fusi_test_set_firmware", device, "2.0.1")
        play("fusi_test_connection", device, 1)
        // Connection 1 reported by the device shows in Dart as state 2, which is also the last
        // value the headband_state channel sent.
        assertTrue(waitUntil(3_000) { dart.call(m, "state") == 2 })
        assertEquals(2, states.last())
        play("fusi_test_attention", device, 70.5)
        assertTrue(waitUntil(3_000) { attention.lastOrNull() == 70.5 })
        assertEquals(0.5, dart.call(m, "batteryLevel"))
        assertEquals("2.0.1", dart.call(m, "getFirmwareVersion"))
        dart.call(m, "setLEDColor", 0x12AB34)
        // The 24-bit colour 0x12AB34 reaches the device shifted left one byte, as 0x12AB3400.
        assertEquals(0x12AB3400, lib.getFunction("fusi_test_led_color").invokeInt(arrayOf(device)))

        assertEquals(true, dart.call(m, "isEnableLEDLight"))
        dart.call(m, "setEnableLEDLight", false)
        assertEquals(false, dart.call(m, "isEnableLEDLight"))

        // the set* mirror of what Dart knows
        dart.call(m, "setId", "dart-id")
        dart.call(m, "setState", 1)
        dart.call(m, "setBatteryLevel", 0.25)
        // State 1 comes back as the HeadbandStatus entry at ordinal 1, CONNECTING, and the Double
        // 0.25 is kept as a Float.
        assertEquals(listOf("dart-id", HeadbandStatus.values()[1], 0.25f),
            listOf(FlutterGlobalHeadband.id, FlutterGlobalHeadband.status, FlutterGlobalHeadband.batteryLevel))

        dart.call(m, "toSetup")
        // The setup wizard's start is read from the application's shadow, not the activity's.
        assertEquals(BridgeActivity::class.java.name, shadowOf(activity.application).nextStartedActivity.component!!.className)
        // the wizard's way back brings the host activity to the front
        HeadbandSetup.backToRoot(activity)
        val back = shadowOf(activity.application).nextStartedActivity
        // The returned intent is resolved to confirm that it targets MainActivity and carries
        // FLAG_ACTIVITY_CLEAR_TOP.
        assertEquals(MainActivity::class.java.name, activity.packageManager.resolveActivity(back, 0)!!.activityInfo.name)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        dart.call(m, "unpair")
        // Unpairing clears the configured MAC, which is reported as an empty string.
        assertTrue(waitUntil(3_000) { configure.last() == "" })
        // The reply must be the not-implemented marker, compared by its string form.
        assertEquals(MethodChannel.NOT_IMPLEMENTED.toString(), dart.call(m, "pairAll").toString())
    }
}
