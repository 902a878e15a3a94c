/*
 * Reports whether the build has an EMUI version property, read once by reflection and cached, and
 * the Wi-Fi interface's MAC as lowercase hex.
 */
package tech.velvivan.headband.utility

import android.text.TextUtils
import java.net.NetworkInterface

object DeviceUtil {
    val isEmui: Boolean by lazy {
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            // The hidden static get ignores the class passed as its receiver; any reflection
            // failure yields false.
            !TextUtils.isEmpty(clazz.getDeclaredMethod("get", String::class.java).invoke(clazz, "ro.build.version.emui") as String)
        } catch (ignored: Exception) {
            false
        }
    }

    /**
     * The Wi-Fi interface's MAC as aa:bb:..., or "" when there is none.
     */
    fun getMacAddress(): String {
        val address = try {
            NetworkInterface.getByName("wlan0")?.hardwareAddress
        } catch (ignored: Exception) {
            null
        } ?: return ""
        // Bytes 0x0A and 0xFF give "0a:ff"; %02x keeps leading zeros.
        return address.joinToString(":") { String.format("%02x", it) }
    }
}
