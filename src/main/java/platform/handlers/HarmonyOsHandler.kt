/*
 * Answers the "isHarmonyOS" channel call by asking a BuildEx class, through reflection, for its OS
 * brand and comparing the result with "harmony".
 */
package platform.handlers

import android.content.Context

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class HarmonyOsHandler(val context: Context) : MethodChannel.MethodCallHandler {

    val harmonyBrand: String = "harmony"

    private fun isHarmonyOs(): Boolean {
        return try {
            val cls = Class.forName("com.huawei.system.BuildEx")
            val m = cls.getMethod("getOsBrand")
            val loader = cls.classLoader
            // BuildEx must come from a class loader without a parent (the boot class loader)
            if (loader != null && loader.parent == null) {
                // invoke gets the class as receiver, so getOsBrand is called as a static method. A
                // different or null brand yields false.
                harmonyBrand == m.invoke(cls)
            } else {
                false
            }
        } catch (e: Exception) {
            // Any reflection failure, such as the class being absent on the device, counts as not
            // Harmony.
            false
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isHarmonyOS" -> result.success(isHarmonyOs())
            else -> result.notImplemented()
        }
    }
}
