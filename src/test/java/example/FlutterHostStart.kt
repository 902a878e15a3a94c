package example

import device.Focus1WifiModule
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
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
 *   native <lib> <function> [args] [-> name]  (calls a stand-in library; "-> name" keeps the
 *       returned pointer as $name, an argument here and a number in later JSON; args: $name,
 *       ints, decimals, "strings")
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine.dartExecutor) { println(it) }
        val file = File(System.getProperty("calls") ?: "example/flutter_calls.txt")
        val vars = mutableMapOf<String, Pointer>()
        for (text in file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $text")
            val line = if (text.startsWith("native")) text else
                text.replace(Regex("\\$(\\w+)")) { Pointer.nativeValue(vars.getValue(it.groupValues[1])).toString() }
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
                "native" -> {
                    val args = Regex("\"[^\"]*\"|\\S+").findAll(line).map { it.value }.drop(3).toMutableList()
                    val keep = if (args.size > 1 && args[args.size - 2] == "->") args.removeLast().also { args.removeLast() } else null
                    val values = args.map { a ->
                        if (a.startsWith("$")) vars.getValue(a.drop(1)) else if (a.startsWith("\"")) a.trim('"')
                        else a.toIntOrNull() ?: a.toDoubleOrNull() ?: a
                    }.toTypedArray()
                    val function = NativeLibrary.getInstance(parts[1]).getFunction(parts[2])
                    if (keep != null) vars[keep] = function.invokePointer(values).also { println("$keep = $it") }
                    else println("native ${parts[2]}: ${function.invokeInt(values)}")
                    DartSide.waitUntil(0) { true }
                }
                else -> println("unknown line: $line")
            }
        }
    }
}
