package util

import android.os.Handler
import android.os.Looper
import android.util.Log

/** Posts native-thread work to the main thread, where channels and sinks may be used. */
object Logger {
    fun runOnMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun log(msg: String) {
        Log.d("Plugin", msg)
    }
}

object PluginLog {
    fun post(block: () -> Unit) = Logger.runOnMain(block)

    fun d(msg: String) = Logger.log(msg)
}
