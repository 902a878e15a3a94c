/*
 * Runs the Focus1 provisioning flow from the Flutter host against a Focus1WifiModule on loopback.
 * The flow covers search by serial, a device-list stream, the module's own Wi-Fi scan and a switch
 * to a chosen network. The module records the AT commands it receives, which the last steps check.
 * close in @After shuts it down after each test.
 */
package tech.velvivan.focus1

import device.Focus1WifiModule
import example.DartSide
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.velvivan.meditation_2c_flutter.MainActivity

@RunWith(RobolectricTestRunner::class)
class Focus1ProvisioningTest {
    /**
     * The name prefix plus the serial gives the device name Focus_Zen_A1B2. Each network line is
     * comma-separated; for example, the second one's WPAPSKWPA2PSK/TKIPAES comes out below as
     * WPA2PSK,TKIP.
     */
    private val module = Focus1WifiModule("Focus_Zen_", "A1B2", "ac:cf:23:01:a1:b2",
        listOf("6,Home,11:22:33:44:55:66,WPA2PSK/AES,80", "11,Cafe,22:33:44:55:66:77,WPAPSKWPA2PSK/TKIPAES,40"))
    private val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor)

    @After
    fun close() = module.close()

    @Test
    fun provisionsTheModuleFromTheFlutterHost() {
        val device = """{"ip":"127.0.0.1","mac":"ac:cf:23:01:a1:b2","name":"Focus_Zen_A1B2"}"""
        assertEquals(device, dart.call("focus1_plugin", "searchDevice", mapOf("targetSn" to "A1B2", "timeout" to 3000, "sendInterval" to 200)))

        val lists = dart.listen("com.brain.focus/devices", mapOf("key" to "k", "sendInterval" to 200, "expireTime" to 3000, "ip" to "127.0.0.1"))
        // The stream keeps sending lists; only the first is checked, after the same key is
        // cancelled through a call on the same channel.
        DartSide.waitUntil(3000) { lists.isNotEmpty() }
        dart.call("com.brain.focus/devices", "cancel", mapOf("key" to "k"))
        assertEquals("[$device]", lists.first())

        val networks = dart.call("focus1_plugin", "scanWifiList", mapOf("targetSn" to "A1B2", "timeout" to 3000, "sendInterval" to 200))
        assertEquals("""[{"ssid":"Home","mac":"11:22:33:44:55:66","encryption":"WPA2PSK,AES","password":""},""" +
            """{"ssid":"Cafe","mac":"22:33:44:55:66:77","encryption":"WPA2PSK,TKIP","password":""}]""", networks)

        val home = """{"ssid":"Home","mac":"11:22:33:44:55:66","encryption":"WPA2PSK,AES","password":"secret"}"""
        assertEquals("", dart.call("focus1_plugin", "switchWifi", mapOf("targetSn" to "A1B2", "timeout" to 3000, "sendInterval" to 200, "wifiInfo" to home)))
        // switchWifi answers before the module has taken every command, so the test waits for the
        // final AT+Z.
        DartSide.waitUntil(1000) { "AT+Z\r" in module.commands }
        // Scan commands may repeat and come between the others, so they are dropped and duplicates
        // removed before the order is compared.
        assertEquals(listOf("AT+WSSSID=Home\r", "AT+WSKEY=WPA2PSK,AES,secret\r", "AT+WMODE=STA\r", "AT+Z\r"),
            module.commands.filter { it != "AT+WSCAN\r" }.distinct())
    }

    @Test
    fun aSerialNoModuleHasEndsInTheTimeoutError() {
        val reply = dart.call("focus1_plugin", "searchDevice", mapOf("targetSn" to "Z9Z9", "timeout" to 600, "sendInterval" to 200)) as MethodChannel.Error
        // No module answers to Z9Z9, so after the 600 ms timeout the error code names that serial.
        assertEquals("Search device Z9Z9 timeout!", reply.code)
    }
}
