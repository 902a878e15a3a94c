/*
 * Runs the headband list screen end to end against a simulated Wi-Fi headband module and the
 * native library's test hooks. The test opens BridgeActivity and waits until the module is listed,
 * then chooses it. Through the native functions it then looks the device up by MAC, sets its
 * battery and connection state and reads its LED color. Finally it turns off the attention light,
 * unbinds through the confirmation dialog and checks that the headband image then opens the
 * electrode guide. tearDown stops HeadbandManager so that no session carries over into the next
 * test.
 */
package tech.velvivan.focusnow2.bridge

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.jna.NativeLibrary
import device.Focus1WifiModule
import example.DartSide.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tech.velvivan.HeadbandSetup
import tech.velvivan.headband.configureHeadband
import tech.velvivan.headband.deprecated.PreferenceUtil
import tech.velvivan.headbanddemo.R
import tech.velvivan.headband.HeadbandManager

@RunWith(RobolectricTestRunner::class)
class BridgeActivityTest {
    /**
     * The native library handle is looked up once per test instance and reused for every test hook
     * call below.
     */
    private val lib = NativeLibrary.getInstance("fusisdk")

    @After
    fun tearDown() = HeadbandManager.stop()

    @Test
    fun listsChoosesShowsTogglesLightAndUnbinds() = Focus1WifiModule("Focus_Zen_", "AB12", "11:22:33:44:55:66", emptyList()).use {
        val app = RuntimeEnvironment.getApplication()
        // Setup is initialised with an empty callback before the activity is built, so the screen
        // starts with the manager already set up.
        HeadbandSetup.init(app) {}
        val activity = Robolectric.buildActivity(BridgeActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rl_headbands)
        // The list fills asynchronously, so the test polls for up to 10 s until exactly one row is
        // shown.
        assertTrue(waitUntil(10_000) { list.childCount == 1 })
        // The row shows "AB12", the module's second argument, not the "Focus_Zen_" prefix.
        assertEquals("AB12", list.getChildAt(0).findViewById<TextView>(R.id.tv_available_headband_str).text.toString())

        // choosing it makes it current; the device then connects and reports its battery
        list.getChildAt(0).performClick()
        assertEquals("11:22:33:44:55:66", configureHeadband!!.mac)
        assertEquals(View.INVISIBLE, list.visibility)
        assertEquals("AB12", activity.findViewById<TextView>(R.id.tv_mac).text.toString())
        val find = lib.getFunction("fusi_test_device")
        // The native device only exists once the chosen headband starts connecting, so the lookup
        // is polled until it returns a non-null pointer.
        assertTrue(waitUntil(10_000) { find.invokePointer(arrayOf("11:22:33:44:55:66")) != null })
        val device = find.invokePointer(arrayOf("11:22:33:44:55:66"))
        // A battery level of 0.8 is expected to appear as "80%" at the battery check below.
        lib.getFunction("fusi_test_set_battery").invoke(arrayOf(device, 0.8))
        lib.getFunction("fusi_test_connection").invoke(arrayOf(device, 1))
        val battery = activity.findViewById<TextView>(R.id.tv_headband_battery_level)
        assertTrue(waitUntil(5_000) { battery.text.toString() == "80%" })
        val toggle = activity.findViewById<View>(R.id.setting_tb)
        assertEquals(View.VISIBLE, toggle.visibility)

        // the attention-light toggle writes the preference and turns the LED off
        toggle.performClick()
        assertEquals(false, PreferenceUtil.get(app, "enable_attention_light", true))
        // An LED color of 0 is taken as the light being off, and it is polled because the write
        // reaches the device asynchronously.
        assertTrue(waitUntil(3_000) { lib.getFunction("fusi_test_led_color").invokeInt(arrayOf(device)) == 0 })

        // unbind, confirmed in the dialog, forgets the headband
        activity.findViewById<View>(R.id.btn_navbar_text).performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.unbind_headband_confirm).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(null, configureHeadband)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_tip_for_add).visibility)

        // with none configured, the headband image opens the setup wizard
        activity.findViewById<View>(R.id.iv_headband).performClick()
        // The result of waitUntil is ignored here, so a missing activity surfaces in the class
        // name assertion that follows.
        waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("tech.velvivan.focusnow2.pretask.InstallElectrodeActivity",
            shadowOf(app).nextStartedActivity.component!!.className)
    }
}
