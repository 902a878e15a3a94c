package example

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import java.time.Duration
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Plays the Dart app against the engine stand-in's messenger: calls methods, listens on event
 * channels, answers calls the platform makes to Dart, and keeps what arrives.
 */
class DartSide(private val dart: DartExecutor, private val log: (String) -> Unit = {}) {
    val events = mutableMapOf<String, MutableList<Any?>>()
    val dartCalls = mutableListOf<MethodCall>()

    /** Sends a method call and waits (running the main looper) for its reply. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 10_000): Any? {
        var reply: Any? = NO_REPLY
        ShadowLog.stream?.flush() // what the app logged so far reaches the log file that logcat reads
        if (!dart.sendFromDart(channel, MethodCall(method, arguments)) { reply = it }) {
            reply = MethodChannel.Error("no-handler", "nothing handles $channel", null)
        }
        waitUntil(timeoutMs) { reply !== NO_REPLY }
        log("reply $channel $method: ${show(reply)}")
        return reply
    }

    /** Starts listening on an event channel; what it sends collects in [events]. */
    fun listen(channel: String, arguments: Any? = null): MutableList<Any?> {
        val received = events.getOrPut(channel) { mutableListOf() }
        dart.setDartHandler(channel) { message, _ ->
            received.add(message)
            log("event $channel: ${show(message)}")
        }
        call(channel, "listen", arguments)
        return received
    }

    fun cancel(channel: String) {
        call(channel, "cancel")
        dart.setDartHandler(channel, null)
    }

    /** Answers the platform's method calls on this channel with null, keeping each. */
    fun answer(channel: String) {
        dart.setDartHandler(channel) { message, reply ->
            val call = message as MethodCall
            dartCalls.add(call)
            log("dart-call $channel ${call.method}: ${show(call.arguments)}")
            reply.reply(null)
        }
    }

    companion object {
        private val NO_REPLY = Any()

        /**
         * Runs the main looper, its clock following real time, until the condition holds or the time is up;
         * it gives up only after the clock has run the whole time, however long the looper's tasks took.
         */
        fun waitUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + timeoutMs
            var last = System.currentTimeMillis()
            while (true) {
                val now = System.currentTimeMillis()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
                last = now
                if (condition()) return true
                if (now > end) return false
                Thread.sleep(5)
            }
        }

        /** A JSON text as the codec would hand it to the platform: maps, lists, ints or longs. */
        fun fromJson(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }.toMutableMap()
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            JSONObject.NULL -> null
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            else -> value
        }

        /** Puts another app with a launcher activity on the phone. */
        fun install(context: Context, packageName: String) {
            val launcher = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            val component = ComponentName(packageName, "$packageName.MainActivity")
            shadowOf(context.packageManager).apply {
                installPackage(PackageInfo().apply { this.packageName = packageName })
                addActivityIfNotPresent(component)
                addIntentFilterForActivity(component, launcher)
            }
        }

        fun show(value: Any?): String = when (value) {
            is DoubleArray -> value.contentToString()
            is IntArray -> value.contentToString()
            is FloatArray -> value.contentToString()
            is ByteArray -> value.contentToString()
            is Array<*> -> value.contentDeepToString()
            else -> value.toString()
        }
    }
}
