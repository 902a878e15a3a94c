/*
 * Answers the Flutter channel's isHarmonyOS call with a Boolean and other methods with
 * notImplemented. It loads a system BuildEx class by reflection, requires it to come from the boot
 * class loader, and compares its getOsBrand value with "harmony".
 */
package tech.velvivan.meditation_2c_flutter.plugin

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DeviceUtil(private val context: Context) : MethodChannel.MethodCallHandler {
    private val harmonyOs = "harmony"
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "isHarmonyOS") {
            result.success(isHarmonyOS())
        } else {
            result.notImplemented()
        }
    }

    private fun isHarmonyOS(): Boolean {
        var result = false
        try {
            val c = Class.forName("com.huawei.system.BuildEx")
            val m = c.getMethod("getOsBrand")
            val loader = c.classLoader
            // Only trust BuildEx when it comes from the boot class loader
            if (loader == null || loader.parent != null) {
                return false
            }
            // Kotlin == calls equals, so a null or any other returned value gives false.
            result = harmonyOs == m.invoke(c)
        } catch (e: Exception) {
        }
        return result
    }
}
