package platform.handlers

import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.IOException

class LogSaveHandler : MethodChannel.MethodCallHandler {
    // The logcat of the last call; the next call ends it, so one at most keeps writing.
    private var logcat: Process? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "saveLogToFile" -> {
                val logFile = call.argument<String>("file")
                try {
                    val cmd = arrayOf("logcat", "-v", "threadtime", "-f", "$logFile")
                    logcat?.destroy()
                    // exec only launches logcat, which keeps writing to the file on its own; true
                    // means the process started, not that the log was saved.
                    logcat = Runtime.getRuntime().exec(cmd)
                    result.success(true)
                } catch (e: IOException) {
                    Log.w("LogSaver", "capture log error")
                    e.printStackTrace()
                    // The codec takes no stack trace elements, so the trace goes as text.
                    result.error("LogSaver", e.message, e.stackTraceToString())
                }
            }

            else -> result.notImplemented()
        }
    }
}
