/*
 * Connects the device to the Wi-Fi network named in a Flutter call and answers with a
 * ConnectWifiResult code. After early exits for a blank SSID, a network that is already connected,
 * or Wi-Fi that cannot be turned on, connect takes one of two paths. Below Android Q it enables a
 * saved or new WifiConfiguration and can poll to confirm the connection. From Q onward it requests
 * a network through a specifier whose callback sends the reply.
 */
package tech.velvivan.flutter_wifi

import android.annotation.SuppressLint
import app.wifi.WifiConnectRequest
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.text.TextUtils
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun connect(
    call: MethodCall,
    result: MethodChannel.Result,
    connectivityManager: ConnectivityManager,
    wifiManager: WifiManager,
    ssidsToBeRemovedOnExit: MutableSet<String>
) {
    // A missing or blank ssid is the only case answered with result.error; every other outcome
    // below, failures included, goes through result.success with a code.
    val ssid = call.argument<String>("ssid")
    if (ssid.isNullOrBlank()) {
        result.error("参数错误", "ssid不能为空", null)
        return
    }

    val wifiInfo = wifiManager
        .connectionInfo
    println("connection info ${wifiInfo.ssid} ssid $ssid")
    // connectionInfo reports the SSID in double quotes, so the argument is quoted before
    // comparing; a match replies Success (0) and configures nothing.
    if (wifiInfo?.ssid == "\"$ssid\"") {
        result.success(getConnectResultCode(true))
        return
    }

    Log.d("FlutterWifiPlugin", "WifiPluginHandler.connect ${call.arguments}")

    if (!wifiManager.isWifiEnabled) {
        // wifi未开启，先开启wifi
        val wifiEnabled = wifiManager.setWifiEnabled(true)
        Log.d("FlutterWifiPlugin", "Wi-Fi未开启，先开启Wi-Fi wifiEnabled=$wifiEnabled")
        // If Wi-Fi cannot be turned on, the call gets EnableWifiFail (3) before any network is
        // touched.
        if (!wifiEnabled) {
            result.success(ConnectWifiResult.EnableWifiFail.code)
            return
        }
    }

    val password = call.argument<String>("password")
    val security = call.argument<String>("security")

    // Both flags default to false when absent.
    val isCheck = call.argument<Boolean>("isCheck") ?: false
    val joinOnce = call.argument<Boolean>("joinOnce") ?: false

    val networkCallback: NetworkCallback

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // A saved network carries the trimmed SSID in quotes.
        val quotedSsid = "\"${ssid.trim()}\""
        if (joinOnce) {
            // The SSID is only recorded here, in the form it is saved with, so the caller can
            // remove the saved network on exit.
            ssidsToBeRemovedOnExit.add(quotedSsid)
        }

        // Reusing an existing configuration avoids duplicate saved entries; it is looked up by the
        // form it was saved with. addNetwork returns -1 when the configuration is rejected.
        val network = wifiManager.configuredNetworks.firstOrNull { it.SSID == quotedSsid }
        val networkId = network?.networkId ?: wifiManager.addNetwork(
            createWifiConfiguration(
                WifiConnectRequest(ssid, password, security)
            )
        )
        // When the ro.build.version.emui property is non-empty, every other saved network is
        // disabled before the target is enabled.
        if (isEmui()) {
            wifiManager.configuredNetworks.forEach {
                if (it.networkId != networkId) {
                    wifiManager.disableNetwork(it.networkId)
                }
            }
        }
        val success = wifiManager.enableNetwork(networkId, true)
        if (isCheck) {
            // With isCheck, the reply waits for up to ten one-second polls on the IO dispatcher
            // and is then sent from the main dispatcher; without it, enableNetwork's boolean is
            // reported at once.
            GlobalScope.launch(Dispatchers.IO) {
                val totalSeconds = 10

                var i = 0
                var isSuccess = false
                var connectStableCount = 0
                do {
                    delay(1000)

                    i++
                    // 重新获取当前连接的wiFi
                    val nowWifiParams = wifiManager.connectionInfo

                    // A failed addNetwork (-1) never matches and so ends as Fail.
                    // connectStableCount is counted over the whole loop and never reset on a miss,
                    // so six matching polls out of the ten are needed; matches in rounds 2 to 4
                    // only leave it at 3, giving AutoSwitchAfterSuc (2).
                    if (networkId != -1 && networkId == nowWifiParams.networkId) {
                        connectStableCount++
                        // 连续6次连接到目标网络才算成功
                        if (connectStableCount > 5) {
                            isSuccess = true
                            break
                        }
                    }
                } while (i < totalSeconds)


                withContext(Dispatchers.Main) {
                    result.success(getConnectResultCode(isSuccess, connectStableCount))
                }
            }
        } else {
            result.success(getConnectResultCode(success))
        }

        return
    }

    // A WPA network's password goes in as a WPA2 passphrase. WEP has no form here, so it and
    // NONE are asked for as open networks.
    val passphrase = password.takeIf { security?.uppercase(Locale.getDefault()) == "WPA" }
    val specifier = WifiNetworkSpecifier.Builder()
        .setSsid(ssid)
        .apply { passphrase?.let { setWpa2Passphrase(it) } }
        .build()

    @SuppressLint("NewApi") val networkSuggestion = WifiNetworkSuggestion.Builder()
        .setSsid(ssid)
        .apply { passphrase?.let { setWpa2Passphrase(it) } }
        .setIsAppInteractionRequired(true)
        .build()
    wifiManager.addNetworkSuggestions(listOf(networkSuggestion))

    val request = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .setNetworkSpecifier(specifier)
        .build()

    // done makes the callback reply at most once; after onAvailable the callback stays registered
    // until onLost or onUnavailable unregisters it.
    networkCallback = object : NetworkCallback() {
        private var done = false
        override fun onAvailable(network: Network) {
            Log.d("FlutterWifiPlugin", "$ssid on available")
            if (!done) {
                done = true
                runOnUiThread { result.success(getConnectResultCode(true)) }
            }
        }

        override fun onLost(network: Network) {
            Log.d("FlutterWifiPlugin", "$ssid on lost")
            connectivityManager.unregisterNetworkCallback(this)
        }

        override fun onUnavailable() {
            Log.d("FlutterWifiPlugin", "$ssid on unavailable")
            if (!done) {
                done = true
                runOnUiThread { result.success(getConnectResultCode(false)) }
            }
            connectivityManager.unregisterNetworkCallback(this)
        }
    }

    connectivityManager.requestNetwork(request, networkCallback)
}

/**
 * The block is launched on GlobalScope with the Main dispatcher, so it runs later on the main
 * thread and is not tied to any lifecycle.
 */
internal fun runOnUiThread(call: () -> Unit) {
    GlobalScope.launch(Dispatchers.Main) { call.invoke() }
}

/**
 * Suspends for delay milliseconds on the main dispatcher before running the block; 500 runs it
 * about half a second later.
 */
internal fun runDelayed(call: () -> Unit, delay: Long) {
    GlobalScope.launch(Dispatchers.Main) {
        delay(delay)
        call.invoke()
    }
}

/**
 * Bit sets are cleared first so that only the flags chosen below are set. The SSID and keys are
 * wrapped in quotes. A null security counts as NONE, and any value that is not recognised also
 * falls to the open branch.
 */
private fun createWifiConfiguration(request: WifiConnectRequest): WifiConfiguration {
    val conf = WifiConfiguration()
    conf.allowedAuthAlgorithms.clear()
    conf.allowedGroupCiphers.clear()
    conf.allowedKeyManagement.clear()
    conf.allowedPairwiseCiphers.clear()
    conf.allowedProtocols.clear()

    conf.SSID = "\"" + request.ssid.trim() + "\""

    when (request.security?.uppercase(Locale.getDefault()) ?: "NONE") {
        "WPA" -> {
            // WPA allows both TKIP and CCMP ciphers and both RSN and WPA protocols under WPA_PSK.
            conf.preSharedKey = "\"" + request.password + "\""
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            conf.status = WifiConfiguration.Status.ENABLED
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        }
        "WEP" -> {
            // WEP puts the quoted password in key slot 0 and transmits with that slot.
            conf.wepKeys[0] = "\"" + request.password + "\""
            conf.wepTxKeyIndex = 0
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        }
        else -> {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        }
    }

    return conf
}

/**
 * Calls android.os.SystemProperties.get through reflection; a non-empty value gives true, and any
 * exception leaves false.
 */
private fun isEmui() : Boolean {
    var ret = false
    val parameterTypes = arrayOf<Class<*>>(String::class.java)
    val arguments = arrayOf<Any>("ro.build.version.emui")
    try {
        val clazz = Class.forName("android.os.SystemProperties")
        val getMethod = clazz.getDeclaredMethod("get", *parameterTypes)
        val emuiVersion = getMethod.invoke(clazz, *arguments) as String
        if (!TextUtils.isEmpty(emuiVersion)) {
            ret = true
        }
    } catch (ignored: Exception) {
    }
    return ret
}

/**
 * Success wins regardless of matchCount. Otherwise a positive matchCount, which only the polling
 * path passes, gives AutoSwitchAfterSuc (2), and anything else gives Fail (1).
 */
fun getConnectResultCode(isSuccess: Boolean, matchCount: Int? = null): Int {
    if(isSuccess) return ConnectWifiResult.Success.code
    if(matchCount != null && matchCount > 0) {
        // 连接成功过，但随后又切换到了其他wiFi
        return ConnectWifiResult.AutoSwitchAfterSuc.code
    }
    return ConnectWifiResult.Fail.code
}
