/*
 * Reports the device's current network kind and SIM carrier name as plain strings for tracking.
 * networkType first checks the network-state permission. It then uses ConnectivityManager to
 * answer "none" or "wifi", and otherwise hands off to mobileNetworkType, which reads the telephony
 * data type and buckets it into "2G" through "5G". getCarrier reads the SIM operator code and
 * matches it against a built-in table, then up to three JSON string resources, then names reported
 * by the SIM. Granted permissions are cached in one shared set, and most failures become "unknown"
 * rather than exceptions.
 */
package tech.velvivan.flutter_tracker

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import androidx.core.content.ContextCompat
import com.yl.lib.privacy_proxy.PrivacyTelephonyProxy
import org.json.JSONException
import org.json.JSONObject

object NetworkUtils {
    private const val TAG = "Tracker.NetworkUtils"

    /**
     * Holds only permissions seen as granted, so a grant is checked once per process. A denial is
     * never cached and is checked again on every call.
     */
    private val mPermissionGrantedSet = mutableSetOf<String>()

    private fun checkHasPermission(context: Context, permission: String): Boolean {
        return if (mPermissionGrantedSet.contains(permission)) {
            true
        } else {
            val granted = ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                mPermissionGrantedSet.add(permission)
            }
            Log.i(TAG, "checkHasPermission $permission $granted")
            granted
        }
    }

    /**
     * Returns "unknown" without the network-state permission or on any exception, "none" when the
     * active network fails isNetworkValid, "wifi" when it has a Wi-Fi transport, and otherwise a
     * mobile generation label. If the connectivity service is missing, the first two checks are
     * skipped and the mobile path runs directly.
     */
    @Suppress("DEPRECATION")
    fun networkType(context: Context): String {
        try {
            if (!checkHasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                return "unknown"
            }

            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager != null) {
                if (!isNetworkAvailable(connectivityManager)) {
                    return "none"
                }
                if (isWiFiNetwork(connectivityManager)) {
                    return "wifi"
                }
            }
            // This is a hard cast, so a missing telephony service throws here and is caught below,
            // giving "unknown".
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return mobileNetworkType(context, telephonyManager, connectivityManager)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "unknown"
    }

    /**
     * True when capabilities exist and any listed transport is present or the network is
     * validated. For example, a cellular network that is not yet validated still counts as valid.
     */
    fun isNetworkValid(capabilities: NetworkCapabilities?): Boolean {
        return capabilities != null
                && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || capabilities.hasTransport(7)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
    }

    /**
     * A null manager, no active network or no capabilities all count as unavailable.
     */
    private fun isNetworkAvailable(connectivityManager: ConnectivityManager?): Boolean {
        if (connectivityManager != null) {
            val network: Network? = connectivityManager.activeNetwork
            if (network != null) {
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                if (capabilities != null) {
                    return isNetworkValid(capabilities)
                }
            }
        }
        return false
    }

    private fun isWiFiNetwork(connectivityManager: ConnectivityManager): Boolean {
        val network: Network? = connectivityManager.activeNetwork
        if (network != null) {
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities != null) {
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            }
        }
        return false
    }

    /**
     * Picks the radio data type, then maps it to a generation label.
     */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private fun mobileNetworkType(
        context: Context, telephonyManager: TelephonyManager?,
        connectivityManager: ConnectivityManager?
    ): String {
        var subType: Int = TelephonyManager.NETWORK_TYPE_UNKNOWN
        if (telephonyManager != null) {
            // From R on, dataNetworkType is read only with READ_PHONE_STATE or carrier privileges.
            // Otherwise the older networkType is tried, and any exception it throws becomes
            // NETWORK_TYPE_UNKNOWN.
            subType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && (checkHasPermission(context, Manifest.permission.READ_PHONE_STATE)
                        || telephonyManager.hasCarrierPrivileges())) {
                telephonyManager.dataNetworkType
            } else {
                try {
                    telephonyManager.networkType
                } catch (e: Exception) {
                    e.printStackTrace()
                    TelephonyManager.NETWORK_TYPE_UNKNOWN
                }
            }
        }
        // An unknown type is final from R on; before R, the active network's subtype gets one more
        // try.
        if (subType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return "unknown"
            }
            // Fall back to the subtype of the active network on older releases
            if (connectivityManager != null) {
                val networkInfo = connectivityManager.activeNetworkInfo
                if (networkInfo != null) {
                    subType = networkInfo.subtype
                }
            }
        }
        // For example, NETWORK_TYPE_LTE gives "4G" and NETWORK_TYPE_HSPA gives "3G". Any code not
        // listed, including a type that is still unknown, gives "unknown".
        return when (subType) {
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GPRS -> {
                "2G"
            }
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_UMTS -> {"3G"}
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN,
            19 -> {
                "4G"
            }
            TelephonyManager.NETWORK_TYPE_NR -> {
                "5G"
            }

            // Unknown
            else -> {
                "unknown"
            }
        }
    }

    /**
     * Returns "unknown" without READ_PHONE_STATE, when no telephony service or SIM operator code
     * is available, or when any exception or error is thrown, including a missing carrier resource
     * inside operatorToCarrier. Otherwise it returns the result of operatorToCarrier, which may be
     * null.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    fun getCarrier(context: Context): String? {
        try {
            if (!checkHasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                return "unknown"
            }
            var operator: String? = null
            try {
                val telephony =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                if (telephony != null) {
                    operator = PrivacyTelephonyProxy.TelephonyProxy.getSimOperator(telephony)
                    if (!operator.isNullOrEmpty()) {
                        return operatorToCarrier(context, operator, telephony)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
        return "unknown"
    }

    /**
     * Fixed operator codes map to fixed names first. Other non-empty codes are looked up in the
     * JSON resources, and a null or empty code, or one found nowhere, falls back to
     * getCarrierName.
     */
    @Suppress("DEPRECATION")
    private fun operatorToCarrier(context: Context, operator: String?, telephonyManager: TelephonyManager): String? {
        return when {
            listOf("46000", "46002", "46007", "46008").contains(operator) -> {
                "中国移动"
            }
            listOf("46001", "46006", "46009", "46010").contains(operator) -> {
                "中国联通"
            }
            listOf("46003", "46005", "46011").contains(operator) -> {
                "中国电信"
            }
            listOf("46004").contains(operator) -> {
                "中国卫通"
            }
            listOf("46020").contains(operator) -> {
                "中国铁通"
            }
            operator.isNullOrEmpty() -> {
                getCarrierName(telephonyManager)
            }
            else -> {
                // Resources are tried in order, and the next one is read only when the previous
                // lookup came back empty. Each one that is reached must exist, since
                // getResourceFromContext throws for a missing name.
                val json = getResourceFromContext(context, "tracker_analytics_carrier")
                var result = getCarrierFromJsonObject(json, operator!!)
                if (TextUtils.isEmpty(result)) {
                    val json1 = getResourceFromContext(context, "tracker_analytics_carrier1")
                    result = getCarrierFromJsonObject(json1, operator)
                    if (TextUtils.isEmpty(result)) {
                        val json2 = getResourceFromContext(context, "tracker_analytics_carrier2")
                        result = getCarrierFromJsonObject(json2, operator)
                    }
                }
                result ?: getCarrierName(telephonyManager)
            }
        }
    }

    /**
     * Looks up a string resource by name in the app's own package. getIdentifier returns 0 when
     * none is defined, and that case is turned into IllegalArgumentException.
     */
    fun getResourceFromContext(context: Context, resName: String): String {
        val stringRes = context.resources.getIdentifier(resName, "string", context.packageName)
        return if (stringRes != 0) {
            context.getString(stringRes)
        } else {
            throw IllegalArgumentException(String.format("The 'R.string.%s' value it's not defined in your project's resources file.", resName))
        }
    }

    /**
     * Parses the JSON object and returns the value stored under the code; for example,
     * {"k":"Name"} with key "k" gives "Name". A null JSON, an empty key, an absent or empty value
     * (optString returns "") or malformed JSON all give null.
     */
    private fun getCarrierFromJsonObject(carrierJson: String?, mccMnc: String?): String? {
        return if (carrierJson != null && !TextUtils.isEmpty(mccMnc)) {
            try {
                val jsonObject = JSONObject(carrierJson)
                val jsonResult = jsonObject.optString(mccMnc)
                if (!TextUtils.isEmpty(jsonResult)) {
                    jsonResult
                } else null
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null
    }

    /**
     * Prefers the carrier-id name from P on. If that is empty or unavailable, it uses the operator
     * name only when the SIM state is READY, and otherwise returns null.
     */
    @Suppress("DEPRECATION")
    private fun getCarrierName(telephonyManager: TelephonyManager): String? {
        val name: CharSequence? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            telephonyManager.simCarrierIdName
        } else {
            null
        }
        var result: String? = null
        if (!TextUtils.isEmpty(name)) {
            result = name.toString()
        }
        if (TextUtils.isEmpty(result)) {
            if (PrivacyTelephonyProxy.TelephonyProxy.getSimState(telephonyManager) == TelephonyManager.SIM_STATE_READY) {
                result = telephonyManager.simOperatorName
            }
        }
        return result
    }
}
