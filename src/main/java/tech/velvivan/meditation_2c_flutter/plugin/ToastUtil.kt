/*
 * Shows a showToast call's text argument as a short toast from the stored context and replies
 * true; other methods get notImplemented.
 */
package tech.velvivan.meditation_2c_flutter.plugin

import android.content.Context
import android.widget.Toast
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ToastUtil(private val context: Context) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "showToast") {
            Toast.makeText(context, call.argument<CharSequence>("text"), Toast.LENGTH_SHORT).show()
            result.success(true)
        } else {
            result.notImplemented()
        }
    }
}
