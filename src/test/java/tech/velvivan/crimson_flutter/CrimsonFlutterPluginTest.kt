/*
 * Drives plugins backed by the "cmsn" native library through Robolectric. A JNA function on that
 * library creates a device pointer, and the pointer's numeric address is passed to the Dart-side
 * listeners as the stream argument. The cmsn_test_* functions then fire callbacks, and the
 * listeners collect the resulting events. The first test runs inside MainActivity's engine, where
 * the older plugin and CrimsonPlugin share channel names. The second registers the older plugin's
 * event channels on a DartExecutor of its own. Each test runs the main looper with waitUntil(0) {
 * true } before reading the collected lists, so events posted from the callbacks are delivered
 * first.
 */
package tech.velvivan.crimson_flutter

import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import example.DartSide
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.velvivan.meditation_2c_flutter.MainActivity

@RunWith(RobolectricTestRunner::class)
class CrimsonFlutterPluginTest {
    private val lib = NativeLibrary.getInstance("cmsn")
    /**
     * Looks the function up by name and passes the varargs array as its argument list, so the
     * Kotlin type of each argument (Int, Double, String, Pointer) decides how JNA hands it to
     * native code.
     */
    private fun play(function: String, vararg args: Any) = lib.getFunction(function).invoke(args)

    @Test
    fun olderPluginAnswersAndStreamsWhereCrimsonPluginDoesNotClash() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine.dartExecutor)
        dart.answer("crimson_flutter")
        assertEquals("Android 15", dart.call("crimson_flutter", "getPlatformVersion"))
        assertEquals(0, dart.call("crimson_flutter", "nativeTest"))
        assertEquals(MethodChannel.NOT_IMPLEMENTED, dart.call("crimson_flutter", "noSuchMethod"))

        val dev = lib.getFunction("cmsn_create_device").invokePointer(arrayOf("old-1"))
        // The pointer's address as a Long is what Dart sends as the listen argument, tying each
        // listener to this one device.
        val handle = Pointer.nativeValue(dev)
        val orientation = dart.listen("set_orientation_change", handle)
        val quality = dart.listen("crimson_signal_quality_warning", handle)
        // crimson_attention is CrimsonPlugin's: listening with a handle sets no callback there.
        val attention = dart.listen("crimson_attention", handle)
        play("cmsn_test_orientation", dev, 3)
        play("cmsn_test_warning", dev, 1)
        play("cmsn_test_attention", dev, 20.0)
        DartSide.waitUntil(0) { true }
        assertEquals(listOf<Any?>(3), orientation)
        assertEquals(listOf<Any?>(1), quality)
        // One of the test callbacks also makes the plugin call Dart's getLeadOffStatus, passing
        // the name given at creation, "old-1", as its arguments.
        assertEquals(listOf("old-1"), dart.dartCalls.filter { it.method == "getLeadOffStatus" }.map { it.arguments })
        assertEquals(emptyList<Any?>(), attention)
    }

    @Test
    fun eegStreamSendsEachBlockAsReported() {
        // crimson_eeg_data is CrimsonPlugin's in the host: the older plugin's runs on a messenger of its own.
        val messenger = DartExecutor()
        CrimsonFlutterPlugin().registerEventChannels(messenger)
        val dev = lib.getFunction("cmsn_create_device").invokePointer(arrayOf("old-2"))
        val eeg = DartSide(messenger).listen("crimson_eeg_data", Pointer.nativeValue(dev))
        play("cmsn_test_eeg", dev, 1, 0, "1.5 -2")
        play("cmsn_test_eeg", dev, 2, 0, "3")
        DartSide.waitUntil(0) { true }
        // Each cmsn_test_eeg call delivers one block: "1.5 -2" arrives as a DoubleArray of two
        // values and "3" as one, in call order.
        assertEquals(listOf(listOf(1.5, -2.0), listOf(3.0)), eeg.map { (it as DoubleArray).toList() })
    }
}
