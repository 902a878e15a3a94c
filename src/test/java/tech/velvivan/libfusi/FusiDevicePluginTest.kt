/*
 * Tests the libfusi plugin through its method channel and event channels, with fusisdk acting as
 * the headband. startHost builds the host activity and subscribes to the connectivity and
 * attention events before each test, so every event from binding onward is recorded. The first
 * test follows one headband through bind, autoConnect, readings, LED colour, firmware and unbind.
 * The second checks that binding another headband disconnects the connected one and drops its
 * later readings.
 */
package tech.velvivan.libfusi

import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import example.DartSide
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.velvivan.meditation_2c_flutter.MainActivity

@RunWith(RobolectricTestRunner::class)
class FusiDevicePluginTest {
    private val lib = NativeLibrary.getInstance("fusisdk")
    private fun play(function: String, vararg args: Any) = lib.getFunction(function).invoke(args)
    private val m = "tech.velvivan.libfusi/method"
    private lateinit var dart: DartSide
    /**
     * Filled by DartSide as events arrive on their channels; both are subscribed before any bind.
     */
    private lateinit var connectivity: List<Any?>
    private lateinit var attention: List<Any?>

    @Before
    fun startHost() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity.flutterEngine.dartExecutor)
        connectivity = dart.listen("tech.velvivan.libfusi/connectivity_event")
        attention = dart.listen("tech.velvivan.libfusi/attention_event")
    }

    @Test
    fun boundHeadbandReportsThroughEventChannels() {
        val eeg = dart.listen("tech.velvivan.libfusi/eeg_data_event")
        val stats = dart.listen("tech.velvivan.libfusi/eeg_stats_event")
        assertEquals(-1.0, dart.call(m, "batteryLevel"))  // nothing bound yet
        dart.call(m, "bind", mapOf("mac" to "11:22", "name" to "Band", "ip" to "127.0.0.1"))
        dart.call(m, "autoConnect")
        // bind is expected to have passed its name and IP to the native device for that MAC, as
        // the two checks below read back.
        val dev = lib.getFunction("fusi_test_device").invokePointer(arrayOf("11:22"))
        assertEquals("Band", lib.getFunction("fusi_test_name").invokeString(arrayOf(dev), false))
        assertEquals("127.0.0.1", lib.getFunction("fusi_test_ip").invokeString(arrayOf(dev), false))

        play("fusi_test_connection", dev, 1)
        play("fusi_test_attention", dev, 70.5)
        play("fusi_test_eeg", dev, "1.5 -2 4")
        play("fusi_test_stats", dev, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0)
        // 0x12AB34 comes back from the device as 0x12AB3400: the RGB value is shifted up one byte,
        // leaving a zero low byte.
        dart.call(m, "setLEDColor", 0x12AB34)
        play("fusi_test_set_firmware", dev, "2.0.1")
        assertEquals("2.0.1", dart.call(m, "getFirmwareVersion"))
        // Only the 1 reported by the native call has arrived; bind and autoConnect add no
        // connectivity event.
        assertEquals(listOf<Any?>(1), connectivity)
        assertEquals(listOf<Any?>(70.5), attention)
        assertEquals(listOf(1.5, -2.0, 4.0), ((eeg.single() as Map<*, *>)["eeg_data"] as DoubleArray).toList())
        // Of the six values passed to fusi_test_stats, the third is expected as alpha.
        assertEquals(3.0, (stats.single() as Map<*, *>)["alpha"])
        assertEquals(0x12AB3400, lib.getFunction("fusi_test_led_color").invokeInt(arrayOf(dev)))

        dart.call(m, "unbind")
        // Unbinding appends 3 after the earlier 1, and the firmware version reads empty
        // afterwards.
        assertEquals(listOf<Any?>(1, 3), connectivity)
        assertEquals("", dart.call(m, "getFirmwareVersion"))
    }

    @Test
    fun bindingAnotherHeadbandDisconnectsTheOneBoundBefore() {
        dart.call(m, "bind", mapOf("mac" to "55:66", "name" to "Never", "ip" to "127.0.0.1"))
        // An unbind with no connection still answers true and sends no event, as the final list of
        // 0, 1, 3 shows.
        assertEquals(true, dart.call(m, "unbind"))  // never connected
        dart.call(m, "bind", mapOf("mac" to "33:44", "name" to "Old", "ip" to "127.0.0.1"))
        dart.call(m, "autoConnect")
        val old = lib.getFunction("fusi_test_device").invokePointer(arrayOf("33:44"))
        // states reported in a row, before the main thread runs, each reach Dart
        play("fusi_test_connection", old, 0)
        play("fusi_test_connection", old, 1)
        // Binding 77:88 while 33:44 is connected is expected to emit 3 for the old headband.
        dart.call(m, "bind", mapOf("mac" to "77:88", "name" to "New", "ip" to "127.0.0.1"))
        // This reading comes from the old headband after the rebind, so attention must stay empty.
        play("fusi_test_attention", old, 20.0)
        DartSide.waitUntil(0) { true }
        assertEquals(listOf<Any?>(0, 1, 3), connectivity)
        assertEquals(emptyList<Any?>(), attention)
        // Unbinds the new headband so nothing stays bound after the test.
        dart.call(m, "unbind")
    }
}
