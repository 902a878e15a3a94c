package example

import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import java.io.File
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import oss.OssServer
import org.robolectric.Shadows.shadowOf
import tech.velvivan.meditation_2c_flutter.MainActivity

/**
 * The Flutter host's start: launches MainActivity and plays Dart from a calls file (-Dcalls=...),
 * one line each:
 *   call <channel> <method> [JSON arguments]
 *   listen <channel> [JSON arguments]     cancel <channel>
 *   answer <channel>                      (answer the platform's calls to Dart there)
 *   wait <milliseconds>
 *   install <package>                     (another app on the phone, with a launcher activity)
 *   oss-server <port> <dir> <bucket>      (the OSS stand-in on 127.0.0.1, storing dir/bucket/key)
 *   file <path> <text>                    show <path>
 *   grant <permission>                    (the user grants it)    ap <ssid>   (a Wi-Fi network in range)
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine.dartExecutor) { println(it) }
        val inRange = mutableListOf<ScanResult>()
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
                "oss-server" -> OssServer(parts[1].toInt(), File(parts[2]).apply { File(this, parts[3]).mkdirs() })
                "file" -> File(parts[1]).apply { parentFile?.mkdirs() }.writeText(line.split(Regex("\\s+"), 3)[2])
                "show" -> println(File(parts[1]).let { if (it.exists()) it.readText() else "no file $it" })
                "grant" -> shadowOf(activity.application).grantPermissions(parts[1])
                "ap" -> shadowOf(activity.getSystemService(WifiManager::class.java))
                    .setScanResults(inRange.apply { add(ScanResult().apply { SSID = parts[1]; level = -50 }) })
                else -> println("unknown line: $line")
            }
        }
    }
}
