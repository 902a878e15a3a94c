/*
 * Serves two channel calls for the host activity: opening the app's notification settings, and
 * recording consent to the privacy policy. For notification settings, Xiaomi devices go straight
 * to the app details page. Other devices try the notification settings screen and fall back to the
 * details page if anything throws, reusing the same intent. Policy consent first runs
 * ConfigInitializer.onPolicyGranted and then reports consent to the Umeng SDK.
 */
package platform.handlers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.umeng.commonsdk.UMConfigure

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Locale

import config.ConfigInitializer

class NotificationSettingsHandler(val activity: Activity) : MethodChannel.MethodCallHandler {

    /**
     * Overwrites the action of the intent it is given, so any extras already on that intent stay
     * attached. If the screen cannot be started, it replies false rather than sending an error.
     */
    fun openAppDetailSettings(
        intent: Intent,
        packageName: String,
        result: MethodChannel.Result
    ) {
        try {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:$packageName")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            activity.startActivity(intent)
            result.success(true)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            result.success(false)
        }
    }

    fun getManufacturerLowerCase(): String {
        return Build.MANUFACTURER.lowercase(Locale.getDefault())
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "gotoNotificationSetting" -> {
                val intent = Intent()
                val packageName = activity.packageName
                try {
                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS

                    // 小米机型直接打开应用详情页
                    if (setOf("xiaomi").contains(getManufacturerLowerCase())) {
                        openAppDetailSettings(intent, packageName, result)
                        // The return is needed because openAppDetailSettings has already replied,
                        // and falling through would reply a second time.
                        return
                    }

                    val applicationInfo =
                        activity.packageManager.getApplicationInfo(packageName, 0)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, applicationInfo.uid)
                    activity.startActivity(intent)
                    result.success(true)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    // Reached when the package lookup or startActivity fails. The fallback sends
                    // the only reply for this call.
                    openAppDetailSettings(intent, packageName, result)
                }
            }

            "submitPolicyGrantResult" -> {
                ConfigInitializer.onPolicyGranted()
                // 友盟统计反馈用户同意隐私政策
                UMConfigure.submitPolicyGrantResult(activity.applicationContext, true)
                result.success(true)
            }

            else -> {
                result.notImplemented()
            }
        }
    }
}
