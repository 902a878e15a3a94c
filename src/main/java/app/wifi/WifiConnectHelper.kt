/*
 * Joins a Wi-Fi network by SSID for a Flutter method call and reports an integer ConnectWifiResult
 * code through the channel. connect returns early when the device is already on that SSID, and
 * switches Wi-Fi on if needed. From Android Q it registers a suggestion and a specifier-based
 * network request whose callback answers the call. On older versions it finds or adds a saved
 * configuration and enables it, then either answers at once or polls the connection for up to ten
 * seconds.
 */
package app.wifi

import android.net.ConnectivityManager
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
import com.yl.lib.privacy_proxy.PrivacyProxyCall
import com.yl.lib.privacy_proxy.PrivacyProxyCallJava
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.velvivan.flutter_wifi.ConnectWifiResult

object WifiConnectHelper {
    /**
     * Each early return answers result before returning; on Q and later the answer comes from the
     * network callback, and with isCheck from the polling coroutine.
     */
    fun connect(
        call: MethodCall,
        result: MethodChannel.Result,
        connectivityManager: ConnectivityManager,
        wifiManager: WifiManager,
        ssidsToBeRemovedOnExit: MutableSet<String>
    ) {
        val ssid = call.argument<String>("ssid")
        if (ssid == null || ssid.isBlank()) {
            result.error("参数错误", "ssid不能为空", null)
            return
        }
        val wifiInfo = wifiManager.connectionInfo
        val ssidStr = PrivacyProxyCall.Proxy.getSSID(wifiInfo)
        println("connection info $ssidStr ssid $ssid")
        // 如果已经是连接上的 wifi，直接返回成功
        if (wifiInfo != null && PrivacyProxyCall.Proxy.getSSID(wifiInfo) == "\"$ssid\"") {
            result.success(resultCode(true)) // 成功
            return
        }

        Log.d(TAG, "WifiPluginHandler.connect ssid=$ssid")

        // 如果没有开启 wifi，要先开启
        if (!PrivacyProxyCallJava.isWifiEnabled(wifiManager)) {
            // A false return ends the call with EnableWifiFail; after a true return Wi-Fi state is
            // not checked again.
            val wifiEnabled = wifiManager.setWifiEnabled(true)
            Log.d(TAG, "Wi-Fi未开启，先开启Wi-Fi wifiEnabled=$wifiEnabled")
            if (!wifiEnabled) {
                result.success(ConnectWifiResult.EnableWifiFail.code) // 开启Wi-Fi失败
                return
            }
        }
        val password = call.argument<String>("password")
        val security = call.argument<String>("security")
        val isCheck = call.argument<Boolean>("isCheck") ?: false
        val joinOnce = call.argument<Boolean>("joinOnce") ?: false
        // Only the pre-Q path below reads joinOnce, isCheck and ssidsToBeRemovedOnExit, so they
        // have no effect on this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A WPA network's password goes in as a WPA2 passphrase. WEP has no form here, so it
            // and NONE are asked for as open networks.
            val passphrase = password.takeIf { security?.uppercase(Locale.getDefault()) == "WPA" }
            val specifier: WifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .apply { passphrase?.let { setWpa2Passphrase(it) } }
                .build()
            val suggestion: WifiNetworkSuggestion =
                WifiNetworkSuggestion.Builder().setSsid(ssid)
                    .apply { passphrase?.let { setWpa2Passphrase(it) } }
                    .setIsAppInteractionRequired(true) // Optional
                    .build()
            val suggestionsList = listOf(
                suggestion
            )
            wifiManager.addNetworkSuggestions(suggestionsList)
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier)
                .build()
            connectivityManager.requestNetwork(networkRequest, object: ConnectivityManager.NetworkCallback() {
                // called lets onAvailable and onUnavailable answer result only once between them,
                // since a Flutter result may be answered at most once.
                var called = false
                override fun onAvailable(network: Network) {
                    Log.d(TAG, "$ssid on available")
                    if (!called) {
                        called = true
                        // Network callbacks run on a ConnectivityManager thread, so the reply is
                        // posted to the main dispatcher.
                        runOnMainDispatcher {
                            result.success(resultCode(true))
                        }
                    }
                }

                override fun onUnavailable() {
                    Log.d(TAG, "$ssid on unavailable")
                    if (!called) {
                        called = true
                        runOnMainDispatcher {
                            result.success(resultCode(false))
                        }
                    }
                    connectivityManager.unregisterNetworkCallback(this)
                }

                override fun onLost(network: Network) {
                    Log.d(TAG, "$ssid on lost")
                    connectivityManager.unregisterNetworkCallback(this)
                }
            })
            return
        }

        // Saved networks carry the trimmed SSID in quotes; the set and the match below use that
        // form.
        val quotedSsid = "\"${ssid.trim { it <= ' ' }}\""
        // 添加一次连接上这个wifi，然后断开连接后就自动删除这个
        if (joinOnce) {
            // 先加到set里，退出时再清理
            ssidsToBeRemovedOnExit.add(quotedSsid)
        }

        // 先查看是否已经添加到网络配置
        val configured = PrivacyProxyCall.Proxy.getConfiguredNetworks(wifiManager)
        val savedConfig = configured.firstOrNull {
            val savedSsid = it.SSID
            savedSsid == quotedSsid
        }
        // The first saved configuration with the exact quoted SSID is reused; otherwise one is
        // built and added, and addNetwork returns -1 when it fails.
        val netId = (savedConfig?.networkId ?: run {
            val wiCon = WifiConnectRequest(ssid, password, security)
            val wifiConfig = buildConfiguration(wiCon)
            // 未添加到网络配置则先添加
            wifiManager.addNetwork(wifiConfig)
        })
        
        // EMUI 系统上先禁用其他网络
        if (isEmui()) {
            val otherNets = PrivacyProxyCall.Proxy.getConfiguredNetworks(wifiManager)
            for (otherConfig in otherNets) {
                val otherId = otherConfig.networkId
                if (otherId != netId) {
                    wifiManager.disableNetwork(otherId)
                }
            }
        }
        // enableNetwork：true在连接成功后disableOtherNetworks，false不disableOtherNetworks
        val enabled =
            wifiManager.enableNetwork(netId, /*disableOthers=*/ true)
        // Without isCheck the reply only says whether enableNetwork accepted the request, not
        // whether the link came up.
        if (isCheck) {// 连续检查连接成功
            GlobalScope.launch(Dispatchers.IO) {
                var checkConnectedTimes = 0
                var checkConnected = false
                var checkTimes = 0
                // Polls once a second for at most ten rounds; more than five rounds where the
                // current networkId equals netId give Success, so six matches by round ten
                // succeed, while three matches then a switch elsewhere report AutoSwitchAfterSuc
                // through resultCode.
                while (true) {
                    checkTimes++
                    delay(1000L)
                    // A netId of -1 never counts as a match.
                    if (netId != -1 && netId == wifiManager.connectionInfo.networkId
                    ) {
                        checkConnectedTimes++
                        if (checkConnectedTimes > 5) {
                            // 连上超过5次才算成功
                            checkConnected = true
                            break
                        }
                    }
                    if (checkTimes >= 10) {
                        break
                    }
                }
                withContext(Dispatchers.Main) {
                    result.success(resultCode(checkConnected, checkConnectedTimes))
                }
            }
        } else {
            result.success(resultCode(enabled))
        }
    }

    /**
     * All allowed-algorithm sets are cleared first, then filled by the uppercased security value,
     * with null treated as NONE.
     */
    private fun buildConfiguration(wiCon: WifiConnectRequest): WifiConfiguration {
        val config = WifiConfiguration()
        config.allowedAuthAlgorithms.clear()
        config.allowedGroupCiphers.clear()
        config.allowedKeyManagement.clear()
        config.allowedPairwiseCiphers.clear()
        config.allowedProtocols.clear()
        config.SSID = "\"${wiCon.ssid.trim { it <= ' ' }}\""
        when (wiCon.security?.uppercase(Locale.getDefault()) ?: "NONE") {
            "WEP" -> {
                // Keys are stored in double quotes, the form WifiConfiguration uses for ASCII
                // keys; the WEP key goes in slot 0, which is also made the transmit key.
                config.wepKeys[0] = "\"" + wiCon.password + "\""
                config.wepTxKeyIndex = 0
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
            }
            "WPA" -> { // 也许应该根据选中的security选择
                config.preSharedKey = "\"${wiCon.password}\""
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                config.status = WifiConfiguration.Status.ENABLED
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
            }
            else -> {
                // Any security other than WEP or WPA, including null, gives an open network.
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
        }
        return config
    }

    /**
     * A true connected wins; otherwise a positive sucTimes from the polling loop means
     * AutoSwitchAfterSuc, so (false, 3) gives AutoSwitchAfterSuc and (false, null) or (false, 0)
     * gives Fail.
     */
    private fun resultCode(connected: Boolean, sucTimes: Int? = null): Int {
        val code = if (connected) { // 成功
            ConnectWifiResult.Success
        } else if (sucTimes != null && sucTimes > 0) { // 部分时间能连成功
            // 存在这个wifi，连上了，但是自动切换到其他wifi了
            ConnectWifiResult.AutoSwitchAfterSuc
        } else { // 失败
            ConnectWifiResult.Fail
        }
        return code.code
    }

    /**
     * Reads the ro.build.version.emui system property by reflection on the hidden SystemProperties
     * class; a non-empty value means EMUI, and any reflection failure counts as not EMUI.
     */
    private fun isEmui(): Boolean {
        try {
            val systemPropertiesCls = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesCls.getDeclaredMethod("get", String::class.java)
            val versionStr = getMethod.invoke(systemPropertiesCls, "ro.build.version.emui") as String
            if (!TextUtils.isEmpty(versionStr)) {
                return true
            }
        } catch (ignore: Exception) {
        }
        return false
    }

    /**
     * Launches block on the main dispatcher and returns without waiting for it to run.
     */
    private fun runOnMainDispatcher(block: () -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            block()
        }
    }
}
