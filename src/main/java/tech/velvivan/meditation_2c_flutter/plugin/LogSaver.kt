package tech.velvivan.meditation_2c_flutter.plugin

import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException

class LogSaver : MethodChannel.MethodCallHandler {
    // The logcat of the last call; the next call ends it, so one at most keeps writing.
    private var logcat: Process? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "saveLogToFile") {
            val file: String? = call.argument("file")
            try {
                logcat?.destroy()
                // Pass the path as a single argument so it is not split on whitespace
                logcat = Runtime.getRuntime().exec(arrayOf("logcat", "-v", "threadtime", "-f", "$file"))
                // exec does not wait for logcat, so true means the process started, not that the
                // file was written.
                result.success(true)
            } catch (e: IOException) {
                Log.w("LogSaver", "capture log error")
                e.printStackTrace()
                // The stack trace goes back as text in the error details (the codec takes no
                // stack trace elements).
                result.error("LogSaver", e.message, e.stackTraceToString())
            }
        } else {
            result.notImplemented()
        }
    }
}
