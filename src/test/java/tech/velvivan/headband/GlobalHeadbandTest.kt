/*
 * Checks that GlobalHeadband follows the headband HeadbandManager pairs, with the native fusisdk
 * library, loaded through JNA, acting as that headband. The test opens subscriptions before
 * pairing, then calls native functions that report the connection, the contact and the readings.
 * It checks that GlobalHeadband's state and streams follow each report. It also checks that the
 * LED colour follows the enable_attention_light preference. tearDown unpairs and stops the
 * manager, so the next test starts with no paired headband.
 */
package tech.velvivan.headband

import com.sun.jna.NativeLibrary
import example.DartSide
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.velvivan.HeadbandSetup
import tech.velvivan.focusheadband.IFocusHeadband
import tech.velvivan.headband.deprecated.PreferenceUtil

@ExperimentalCoroutinesApi
@RunWith(RobolectricTestRunner::class)
class GlobalHeadbandTest {
    private val lib = NativeLibrary.getInstance("fusisdk")
    /**
     * Looks up a native function by name and calls it with the varargs array as its argument list;
     * callers ignore the result.
     */
    private fun play(function: String, vararg args: Any) = lib.getFunction(function).invoke(args)

    @After
    fun tearDown() {
        HeadbandManager.unpair()
        HeadbandManager.stop()
        DartSide.waitUntil(0) { true }
    }

    @Test
    fun followsTheCurrentHeadbandAndItsLightThePreference() {
        val app = RuntimeEnvironment.getApplication()
        HeadbandSetup.init(app) {}
        PreferenceUtil.put(app, "enable_attention_light", true)
        // Both subscriptions are opened before pairing, so readings sent afterwards queue in them
        // and tryReceive below can read them without suspending.
        val attention = GlobalHeadband.onAttention().openSubscription()
        val meditation = GlobalHeadband.onMeditation().openSubscription()
        // With a condition that never holds, this waits out the full 100 ms before pairing; the
        // 200 ms wait after pairing works the same way.
        DartSide.waitUntil(100) { false }
        HeadbandManager.pair("ac:cf:23:05:e5:f6", "Focus_Zen_E5F6", "127.0.0.1")
        DartSide.waitUntil(200) { false }
        // Gets the native device for the paired MAC, so the calls below act as that headband.
        val device = lib.getFunction("fusi_test_device").invokePointer(arrayOf("ac:cf:23:05:e5:f6"))
        play("fusi_test_connection", device, 1)
        DartSide.waitUntil(5000) { GlobalHeadband.state == IFocusHeadband.State.Connected }
        // The colour check after this packs 255, 140, 220 as the bytes FF, 8C, DC above a zero low
        // byte; 0xFF8CDC00 is a Long literal past Int.MAX_VALUE, so toInt() wraps it to the
        // negative Int the native call returns.
        assertEquals(IFocusHeadband.State.Connected, GlobalHeadband.state)
        // WHITE, green and blue scaled: 255, 140, 220
        assertEquals(0xFF8CDC00.toInt(), lib.getFunction("fusi_test_led_color").invokeInt(arrayOf(device)))

        // These three reports are expected to produce the Contacted state and the values 70.5 and
        // 40.0 on the two subscriptions.
        play("fusi_test_contact", device, 0)
        play("fusi_test_attention", device, 70.5)
        play("fusi_test_meditation", device, 40.0)
        // State and readings arrive asynchronously, so the wait holds until all three have landed
        // rather than checking right away.
        DartSide.waitUntil(5000) { GlobalHeadband.state == IFocusHeadband.State.Contacted && !attention.isEmpty && !meditation.isEmpty }
        assertEquals(IFocusHeadband.State.Contacted, GlobalHeadband.state)
        assertEquals(70.5, attention.tryReceive().getOrNull())
        assertEquals(40.0, meditation.tryReceive().getOrNull())

        // Turning the preference off and then reapplying the default colour is expected to switch
        // the LED off, giving 0; the wait covers the asynchronous write.
        PreferenceUtil.put(app, "enable_attention_light", false)
        HeadbandManager.setForeheadDefaultColor()
        DartSide.waitUntil(2000) { lib.getFunction("fusi_test_led_color").invokeInt(arrayOf(device)) == 0 }
        assertEquals(0, lib.getFunction("fusi_test_led_color").invokeInt(arrayOf(device)))
    }
}
