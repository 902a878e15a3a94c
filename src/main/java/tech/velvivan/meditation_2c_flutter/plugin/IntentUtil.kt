/*
 * Answers launchIntentForPackage calls by starting the package's launch intent from the held
 * activity, replying true if one existed, false otherwise; other methods get notImplemented.
 */
package tech.velvivan.meditation_2c_flutter.plugin

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class IntentUtil(private val activity: Activity) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "launchIntentForPackage") {
            // A call without a package argument throws here before any result is sent.
            val packageName: String = call.argument<String>("package")!!
            val launchIntent: Intent? =
                activity.packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                activity.startActivity(launchIntent)
                result.success(true)
            } else {
                result.success(false)
            }
        } else {
            result.notImplemented()
        }
    }
}
