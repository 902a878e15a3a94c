/*
 * Stands in for privacy-sensitive platform calls (secure settings, network hardware addresses, the
 * installed package list and the foreground check) and logs each access through
 * Util.doFilePrinter. In visitor mode, the android id comes back as an empty string and a hardware
 * address as a one-byte array, without touching the system. Otherwise each lookup runs under its
 * own lock and is keyed by a sign string. The first read fills Util's static cache, and later
 * calls that Util reports as read get the cached value. The android id is also kept in the Flutter
 * preferences with a timestamp.
 */
package tech.velvivan.meditation_2c_flutter

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import com.yl.lib.sentry.hook.PrivacySentry
import com.yl.lib.sentry.hook.util.PrivacyProxyUtil.Util
import java.net.NetworkInterface
import java.util.Date

class PrivacyProxySelfTest {
    object Proxy {
        private const val TAG = "FocusZenPrivacyProxy"
        /**
         * Serializes the android id check-and-fill, so threads don't interleave between
         * hasReadStaticParam and putCacheStaticParam.
         */
        var objectAndroidIdLock = Any()
        /**
         * One lock shared by every interface's hardware address lookup.
         */
        var objectHardMacLock = Any()

        @JvmStatic
        fun getString(contentResolver: ContentResolver?, type: String?): String? {
            Log.d(TAG, "Settings.Secure.getString $type")
            val sign = "Secure-getString-$type"
            // Any key other than ANDROID_ID goes straight to the system, with no caching and no
            // file log.
            if (type != Settings.Secure.ANDROID_ID) {
                return Settings.Secure.getString(contentResolver, type)
            }

            // 获取visitor模式，visitor模式下返回空字符串
            val sentryBuilder = PrivacySentry.Privacy.getBuilder()
            if (sentryBuilder?.isVisitorModel() == true) {
                // 写入文件
                Util.doFilePrinter("getString", "系统信息", type, true)
                return ""
            }
            synchronized(objectAndroidIdLock) {
                if (Util.hasReadStaticParam(sign)) {
                    Util.doFilePrinter("getString", "系统信息", type, false, true)
                    return Util.getCacheStaticParam("", sign)
                }
                Util.doFilePrinter("getString", "系统信息", type)
                var ret: String = ""
                try {
                    if (type == Settings.Secure.ANDROID_ID) {
                        // android_id is cached in the Flutter preferences for three days
                        val sp = App.getFlutterSp()
                        var androidId: String? = null
                        if (sp != null) {
                            androidId = sp.getString("zen_android_id", null)
                        }
                        val lastTime = if (sp != null) sp.getLong("zen_android_id_timestamp", 0) else 0L
                        val now = Date().time
                        // The window is 3*24*60*60*1000 = 259,200,000 ms, so a value stored at
                        // time t is reused until now - t exceeds that. With no preferences,
                        // androidId stays null and the system is read.
                        if (androidId != null && now - lastTime <= 3 * 24 * 60 * 60 * 1000) {
                            ret = androidId
                        } else {
                            // The fresh value and the current time are written back together via
                            // apply.
                            ret = Settings.Secure.getString(contentResolver, type)
                            val editor = sp?.edit()
                            editor?.putString("zen_android_id", ret)
                            editor?.putLong("zen_android_id_timestamp", now)
                            editor?.apply()
                        }
                    } else {
                        ret = Settings.Secure.getString(contentResolver, type)
                    }
                } finally {
                    // Runs in finally, so the sign is cached on every path out of the try block.
                    Util.putCacheStaticParam(ret ?: "", sign)
                }
                return ret
            }
        }

        @JvmStatic
        fun isForegroundImportance(context: Context): Boolean {
            Util.doFilePrinter("isForegroundImportance", "Sentry判断是否前台")
            // Always reports foreground without asking the system.
            return true;
        }

        @JvmStatic
        fun getInstalledPackages(manager: PackageManager, flags: Int): List<PackageInfo> {
            Log.d(TAG, "PackageManager.getInstalledPackages")
            Util.doFilePrinter("getInstalledPackages", "安装包-getInstalledPackages");
            // Callers always see an empty list, whatever flags they pass.
            return emptyList()
        }

        // 获取mac地址
        @SuppressLint("NewApi")
        @JvmStatic
        fun getHardwareAddress(networkInterface: NetworkInterface): ByteArray? {
            // One cache entry per interface.
            val sign = "NetworkInterface-getHardwareAddress-${networkInterface.name}"
            val sentryBuilder = PrivacySentry.Privacy.getBuilder()
            if (sentryBuilder?.isVisitorModel() == true) {
                // 写入文件
                Util.doFilePrinter("NetworkInterface-getHardwareAddress", "mac地址-getHardwareAddress", null, true, false)
                // Visitor-mode placeholder of a single zero byte; nothing is read or cached.
                return ByteArray(1)
            }
            synchronized(objectHardMacLock) {
                if (!Util.hasReadStaticParam(sign)) {
                    Util.doFilePrinter("NetworkInterface-getHardwareAddress", "mac地址-getHardwareAddress")
                    var ret: ByteArray? = null
                    try {
                        ret = networkInterface.hardwareAddress
                        return ret
                    } finally {
                        // Only an address that was read is cached: none (as on loopback) or an
                        // exception leaves the next call to read again.
                        ret?.let { Util.putCacheStaticParam(it, sign) }
                    }
                }
                // Reached only after a cached read has been recorded for this interface's sign.
                Util.doFilePrinter("NetworkInterface-getHardwareAddress", "mac地址-getHardwareAddress", null, false, true);
                // ByteArray(1) is the default handed to Util alongside the sign.
                return Util.getCacheStaticParam(ByteArray(1), sign)
            }
        }
    }
}
