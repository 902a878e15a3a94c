/*
 * Drives the liboxyz plugin over its method channel, with the native zenlite library reporting as
 * a device. Callbacks are enabled per label, and each event reaches Dart tagged with the device
 * handle. The checks cover the meditation fields, IMU samples split by axis, and a label that
 * matches no stream. A log level out of range is refused.
 */
package tech.velvivan.liboxyz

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
class OxyZenPluginTest {
    private val lib = NativeLibrary.getInstance("zenlite")
    private fun play(function: String, vararg args: Any) = lib.getFunction(function).invoke(args)

    @Test
    fun enabledLabelsStreamTheirPayloads() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine.dartExecutor)
        val m = "tech.velvivan.liboxyz/method"
        val dev = lib.getFunction("zl_test_create_device").invokePointer(arrayOf("z-1"))
        // The pointer's address as a Long is sent as devicePointer and comes back as the first
        // element of each event.
        val handle = Pointer.nativeValue(dev)
        val meditation = dart.listen("oxyzen_meditation")
        val imu = dart.listen("oxyzen_imu_data")
        val stress = dart.listen("oxyzen_stress")
        // Every setCallback answers true, including the last label, which names no stream.
        for (label in listOf("oxyzen_meditation", "oxyzen_imu_data", "oxyzen_strss")) {
            assertEquals(true, dart.call(m, "setCallback", mapOf("enabled" to true, "devicePointer" to handle, "label" to label)))
        }

        // Of the three values sent, the event carries only the last two, 48.5 and 0.75, after the
        // handle.
        play("zl_test_meditation", dev, 50.0, 48.5, 0.75)
        // The samples are read as interleaved x, y, z triples: 0.5 1.5 9.5 and 0.25 1 9 give x
        // [0.5, 0.25], y [1.5, 1.0] and z [9.5, 9.0]. With the two empty strings, no gyro_data key
        // appears; 4, 1 and 2 come back as sequence_num, head and body.
        play("zl_test_imu", dev, 4, "0.5 1.5 9.5 0.25 1 9", "", "", 1, 2)
        play("zl_test_stress", dev, 33.0)  // its label was misspelt: nothing was set
        DartSide.waitUntil(0) { true }
        assertEquals(listOf<Any?>(listOf(handle, 48.5, 0.75)), meditation)
        val data = (imu.single() as List<*>)[1] as Map<*, *>
        assertEquals(mapOf("x" to listOf(0.5, 0.25), "y" to listOf(1.5, 1.0), "z" to listOf(9.5, 9.0)), data["acc_data"])
        assertEquals(listOf(4, 1, 2, false), listOf(data["sequence_num"], data["head"], data["body"], "gyro_data" in data))
        assertEquals(emptyList<Any?>(), stress)
        assertEquals(false, dart.call(m, "setLogLevel", 4))  // DEBUG is out of range: refused
    }
}
