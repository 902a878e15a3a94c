/*
 * Drives the libcmsn plugin over its method channel from DartSide, with the native cmsn library
 * reporting as a device. Enabled callbacks forward attention and EEG blocks, each tagged with the
 * device handle. Disabling a callback stops its stream. An unknown label still answers true. The
 * log level set from Dart filters native log lines.
 */
package tech.velvivan.libcmsn

import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import example.DartSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.velvivan.meditation_2c_flutter.MainActivity

@RunWith(RobolectricTestRunner::class)
class CrimsonPluginTest {
    private val lib = NativeLibrary.getInstance("cmsn")
    private fun play(function: String, vararg args: Any) = lib.getFunction(function).invoke(args)

    @Test
    fun enabledStreamsDeliverWhatTheDeviceReports() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine.dartExecutor)
        val m = "tech.velvivan.libcmsn/method"
        dart.answer(m)
        val dev = lib.getFunction("cmsn_create_device").invokePointer(arrayOf("c-1"))
        // The pointer's address as a Long is the devicePointer the plugin receives, and it comes
        // back as the first element of each event.
        val handle = Pointer.nativeValue(dev)
        val attention = dart.listen("crimson_attention")
        val eeg = dart.listen("crimson_eeg_data")
        fun set(enabled: Boolean, label: String) =
            dart.call(m, "setCallback", mapOf("enabled" to enabled, "devicePointer" to handle, "label" to label))
        set(true, "onAttention")
        set(true, "onEEGData")
        assertEquals(true, set(true, "onNoSuchLabel"))

        play("cmsn_test_attention", dev, 55.5)
        // The assertions below expect sequence 7 and lead_on true from this call, and expect the
        // space-separated samples as the floats 1.5 and -2.
        play("cmsn_test_eeg", dev, 7, 0, "1.5 -2")
        set(false, "onAttention")
        // Sent after onAttention was disabled, so 10.0 must not reach Dart; attention keeps only
        // 55.5.
        play("cmsn_test_attention", dev, 10.0)
        DartSide.waitUntil(0) { true }
        assertEquals(listOf<Any?>(listOf(handle, 55.5)), attention)
        // Each EEG event is a list whose second element is the map of block fields.
        val block = (eeg.single() as List<*>)[1] as Map<*, *>
        assertEquals(listOf(7, true), listOf(block["sequence_num"], block["lead_on"]))
        assertEquals(listOf(1.5f, -2f), (block["eeg_data"] as FloatArray).toList())

        // Native log lines at or above the level set reach Dart; an out-of-range level is refused.
        assertEquals(true, dart.call(m, "setLogLevel", 2))
        assertEquals(false, dart.call(m, "setLogLevel", 4))
        // Level 3 is at or above the 2 set above, so it passes; level 1 is below it and is
        // dropped.
        play("cmsn_test_log", 3, "warned")
        play("cmsn_test_log", 1, "hidden")
        DartSide.waitUntil(0) { true }
        assertEquals(listOf("warned"), dart.dartCalls.filter { it.method == "crimson_log" }.map { it.arguments })
    }
}
