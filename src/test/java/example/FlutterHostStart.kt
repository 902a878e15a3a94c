package example

import device.Focus1WifiModule
import java.io.File
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.velvivan.meditation_2c_flutter.MainActivity

/**
 * The Flutter host's start: launches MainActivity and plays Dart from a calls file (-Dcalls=...),
 * one line each:
 *   call <channel> <method> [JSON arguments]
 *   listen <channel> [JSON arguments]     cancel <channel>
 *   answer <channel>                      (answer the platform's calls to Dart there)
 *   wait <milliseconds>
 *   install <package>                     (another app on the phone, with a launcher activity)
 *   module {"name":..,"serial":..,"mac":..,"networks":[..]}  (a Focus1 Wi-Fi module on 127.0.0.1:48899;
 *                                         JSON without spaces, as for listen)
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine.dartExecutor) { println(it) }
        val file = File(System.getProperty("calls") ?: "example/flutter_calls.txt")
        for (line in file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val parts = line.split(Regex("\\s+"), limit = 4)
            fun json(index: Int) = parts.getOrNull(index)?.let { DartSide.fromJson(JSONTokener(it).nextValue()) }
            when (parts[0]) {
                "call" -> dart.call(parts[1], parts[2], json(3))
                "listen" -> dart.listen(parts[1], json(2))
                "cancel" -> dart.cancel(parts[1])
                "answer" -> dart.answer(parts[1])
                "wait" -> DartSide.waitUntil(parts[1].toLong()) { false }
                "install" -> DartSide.install(activity, parts[1])
                "module" -> (json(1) as Map<*, *>).let { Focus1WifiModule(it["name"] as String, it["serial"] as String, it["mac"] as String, (it["networks"] as List<*>).map { n -> n as String }) }
                else -> println("unknown line: $line")
            }
        }
    }
}
