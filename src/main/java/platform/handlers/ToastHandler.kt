/*
 * Shows a short toast with the text sent under "text" and replies true. Other methods are not
 * implemented.
 */
package platform.handlers

import android.content.Context
import android.widget.Toast

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ToastHandler(val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "showToast" -> {
                val text = call.argument<CharSequence>("text")
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                // The reply is sent right after show(), without waiting for the toast to appear.
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }
}
