/*
 * Wraps the platform WifiManager as one shared object for scanning, switching the radio on or off,
 * joining a network and reading the current connection. Callers get results by passing a listener
 * to a receive method. Each receive method that goes ahead first clears the three receiver fields,
 * then registers a new broadcast receiver on the application context, so only the latest request
 * is heard. Joining runs through doConnect, which reuses a saved configuration for the SSID or
 * builds one from a security string and password. Security text is classified into SecurityMode
 * and turned into labels such as "WPA2PSK,AES".
 */
package tech.velvivan.headband.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import android.util.Log
import tech.velvivan.headband.appContext
import tech.velvivan.headband.utility.DeviceUtil
import tech.velvivan.headband.wifi.listener.WifiConnectListener
import tech.velvivan.headband.wifi.listener.WifiScanListener
import tech.velvivan.headband.wifi.listener.WifiStateListener
import tech.velvivan.headband.wifi.receiver.WifiConnectReceiver
import tech.velvivan.headband.wifi.receiver.WifiEnableReceiver
import tech.velvivan.headband.wifi.receiver.WifiScanReceiver

object WifiController {

    private const val TAG = "WifiController"

    /**
     * Fetched once, when the object is first used, so appContext must already be set by then.
     */
    val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * At most one receiver of each kind is held; each receive method that goes ahead unregisters
     * and nulls them all through clearReceiver before storing a new one.
     */
    private var scanReceiver: WifiScanReceiver? = null
    private var connectReceiver: WifiConnectReceiver? = null
    private var enableReceiver: WifiEnableReceiver? = null

    fun startScan() {
        Log.i(TAG, "start wifi scan ")
        wifiManager.startScan()
    }

    /**
     * Sorts the platform scan list in place by ascending signal level, so the weakest access point
     * comes first; levels -40, -70, -55 come back as -70, -55, -40. Lists of zero or one entry are
     * returned unchanged.
     */
    fun getScanResults(): MutableList<ScanResult>? {
        val scanResults = wifiManager.scanResults
        if (scanResults.size > 1) {
            scanResults.sortBy { s -> s.level }
        }
        return scanResults
    }

    /**
     * Registers before any result arrives, so call this before startScan or the completion
     * broadcast can be missed.
     */
    fun receiveScanResults(listener: WifiScanListener) {
        clearReceiver()
        scanReceiver = WifiScanReceiver(listener)
        registerReceiver(scanReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    }

    fun receiveEnableResults(listener: WifiStateListener) {
        clearReceiver()
        enableReceiver = WifiEnableReceiver(listener)
        registerReceiver(enableReceiver, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION))
    }

    /**
     * A null or empty ssid returns at once and leaves the existing receivers in place. Otherwise
     * the value returned by activateConnectTimer is registered for supplicant state changes, and
     * the connect receiver itself for network state changes.
     */
    fun receiveConnectResults(listener: WifiConnectListener, ssid: String?, timeout: Long) {
        if (TextUtils.isEmpty(ssid)) return
        clearReceiver()
        connectReceiver = WifiConnectReceiver(listener, ssid!!, timeout)
        registerReceiver(connectReceiver!!.activateConnectTimer(), IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
        registerReceiver(connectReceiver, IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION))
    }

    fun getConnectionInfo() = wifiManager.connectionInfo

    /**
     * Removes every double quote, so "\"Cafe\"" becomes "Cafe"; getCurrentSsid does the same for
     * the live connection and yields null when connection info is absent.
     */
    fun getConnectionSsid(wifiInfo: android.net.wifi.WifiInfo): String {
        return wifiInfo.ssid.replace("\"", "")
    }

    fun getCurrentSsid(): String? {
        return wifiManager.connectionInfo?.ssid?.replace("\"", "")
    }

    /**
     * Only fields that are set are unregistered; unregisterReceiver ignores receivers that were
     * never registered, so this does not throw.
     */
    fun clearReceiver() {
        Log.i(TAG, "clear receiver")
        if (connectReceiver != null) {
            unregisterReceiver(connectReceiver)
            connectReceiver = null
        }
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver)
            scanReceiver = null
        }
        if (enableReceiver != null) {
            unregisterReceiver(enableReceiver)
            enableReceiver = null
        }
    }

    /**
     * Drops only the enable-state receiver and leaves any scan or connect receiver registered.
     */
    fun clearWiFiEnableStatusReceiver() {
        if (enableReceiver != null) {
            unregisterReceiver(enableReceiver)
            enableReceiver = null
        }
    }

    fun isWifiEnabled(): Boolean {
        return wifiManager.isWifiEnabled
    }

    /**
     * Matches substrings in a fixed order. WPA2 is tested before WPA because every WPA2 string
     * also contains WPA, and both come before EAP, so "[WPA2-EAP-CCMP]" gives WPA2. Text matching
     * none of these, such as "[ESS]", gives OPEN. A null scanResult throws at the !!.
     */
    fun getSecurityMode(scanResult: ScanResult?): SecurityMode {
        val capabilities = scanResult!!.capabilities
        return when {
            capabilities.contains("WPA2") -> {
                SecurityMode.WPA2
            }
            capabilities.contains("WPA") -> {
                SecurityMode.WPA
            }
            capabilities.contains("WEP") -> {
                SecurityMode.WEP
            }
            capabilities.contains("EAP") -> {
                SecurityMode.EAP
            }
            else -> {
                SecurityMode.OPEN
            }
        }
    }

    /**
     * Uses the same ordered test as the ScanResult overload on a string the caller supplies;
     * getWifiConfiguration and convertToEncryption use it.
     */
    fun getSecurityMode(security: String): SecurityMode {
        return when {
            security.contains("WPA2") -> {
                SecurityMode.WPA2
            }
            security.contains("WPA") -> {
                SecurityMode.WPA
            }
            security.contains("WEP") -> {
                SecurityMode.WEP
            }
            security.contains("EAP") -> {
                SecurityMode.EAP
            }
            else -> {
                SecurityMode.OPEN
            }
        }
    }

    /**
     * WPA2 and WPA become PSK labels, with TKIP when the capabilities mention it and AES
     * otherwise. "[WPA2-PSK-TKIP]" gives "WPA2PSK,TKIP" and "[WPA2-PSK-CCMP]" gives "WPA2PSK,AES".
     * WEP, EAP and OPEN all give "OPEN,NONE".
     */
    fun convertScanResult2WiFiSecurityModel(scanResult: ScanResult?): String {
        val securityMode = getSecurityMode(scanResult)
        return when {
            securityMode == SecurityMode.WPA2 -> {
                when {
                    scanResult!!.capabilities.contains("TKIP") -> {
                        "WPA2PSK,TKIP"
                    }
                    else -> {
                        "WPA2PSK,AES"
                    }
                }
            }
            securityMode == SecurityMode.WPA -> {
                when {
                    scanResult!!.capabilities.contains("TKIP") -> {
                        "WPAPSK,TKIP"
                    }
                    else -> {
                        "WPAPSK,AES"
                    }
                }
            }
            else -> {
                "OPEN,NONE"
            }
        }
    }

    /**
     * Gives the same mapping as convertScanResult2WiFiSecurityModel from raw text;
     * "[WPA-PSK-TKIP]" gives "WPAPSK,TKIP".
     */
    fun convertToEncryption(capabilities: String): String {
        val securityMode = getSecurityMode(capabilities)
        return when {
            securityMode == SecurityMode.WPA2 -> {
                when {
                    capabilities.contains("TKIP") -> {
                        "WPA2PSK,TKIP"
                    }
                    else -> {
                        "WPA2PSK,AES"
                    }
                }
            }
            securityMode == SecurityMode.WPA -> {
                when {
                    capabilities.contains("TKIP") -> {
                        "WPAPSK,TKIP"
                    }
                    else -> {
                        "WPAPSK,AES"
                    }
                }
            }
            else -> {
                "OPEN,NONE"
            }
        }
    }

    /**
     * Removes all double quotes and surrounding whitespace, so " Cafe " becomes "Cafe".
     */
    fun getSsid(scanResult: ScanResult): String {
        val ssid = scanResult.SSID.replace("\"", "").trim()
        Log.i(TAG, "ssid is $ssid")
        return ssid
    }

    fun getBssid(scanResult: ScanResult) = scanResult.BSSID

    /**
     * Returns true without a platform call when the radio is already on; otherwise returns what
     * setWifiEnabled reports.
     */
    fun enableWiFi(): Boolean {
        if (!wifiManager.isWifiEnabled) {
            return wifiManager.setWifiEnabled(true)
        }
        return true
    }

    /**
     * Mirrors enableWiFi: true when the radio is already off, otherwise the result of switching it
     * off.
     */
    fun disableWiFi(): Boolean {
        return if (wifiManager.isWifiEnabled) {
            wifiManager.setWifiEnabled(false)
        } else true
    }

    /**
     * All five bit sets are cleared first, so only the bits set below apply. Returns null for EAP,
     * and for WPA or WPA2 with an empty password. WEP with an empty password returns a
     * configuration that carries only the SSID.
     */
    private fun getWifiConfiguration(ssid: String?, security: String, passWord: String?): WifiConfiguration? {
        val securityMode = getSecurityMode(security)
        val config = WifiConfiguration()
        config.allowedAuthAlgorithms.clear()
        config.allowedGroupCiphers.clear()
        config.allowedKeyManagement.clear()
        config.allowedPairwiseCiphers.clear()
        config.allowedProtocols.clear()
        // Android stores a configured SSID wrapped in double quotes; findSavedNetwork matches against that
        // same quoted form.
        config.SSID = "\"" + ssid!!.trim() + "\""
        when (securityMode) {
            SecurityMode.OPEN -> {
                Log.i(TAG, "is open ")
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
            SecurityMode.WEP -> {
                if (!TextUtils.isEmpty(passWord)) {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
                    config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
                    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
                    // Quoted, so the platform reads it as an ASCII key rather than hex; it goes
                    // into key slot 0.
                    config.wepKeys[0] = "\"" + passWord!!.trim() + "\""
                }
            }
            SecurityMode.WPA, SecurityMode.WPA2 -> {
                if (!TextUtils.isEmpty(passWord)) {
                    Log.i(TAG, "is wpa ")
                    config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
                    config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                    // Quoting marks the value as a passphrase for the platform to hash rather than
                    // a raw hex key; whitespace around the password is dropped.
                    config.preSharedKey = "\"" + passWord!!.trim() + "\""
                } else {
                    return null
                }
            }
            else -> return null
        }
        return config
    }

    /**
     * Linear search of saved networks that compares against the quoted ssid exactly as given,
     * without trimming.
     */
    private fun findSavedNetwork(ssid: String): WifiConfiguration? {
        val existingConfigs = wifiManager.configuredNetworks
        for (existingConfig in existingConfigs) {
            if (existingConfig.SSID == "\"$ssid\"") {
                return existingConfig
            }
        }
        return null
    }

    /**
     * A null ssid throws at the !!. A new configuration is added only when none is saved.
     * addNetwork reports failure as -1, and a null configuration is treated the same way. True
     * means enableNetwork accepted the id; association itself is reported through
     * receiveConnectResults.
     */
    fun doConnect(ssid: String?, security: String, passWord: String?): Boolean {
        Log.i(TAG, "ssid is $ssid security is $security and is emui ${DeviceUtil.isEmui}")
        var netId: Int
        val savedConfig = findSavedNetwork(ssid!!)
        if (savedConfig == null) {
            val wifiConfiguration = getWifiConfiguration(ssid, security, passWord)
            netId = if (wifiConfiguration != null) {
                wifiManager.addNetwork(wifiConfiguration)
            } else {
                -1
            }
        } else {
            netId = savedConfig.networkId
        }
        // With no network to join, the current connection and the saved networks are left alone.
        if (netId == -1) return false
        Log.i(TAG, "wifi state is 3")
        val enableNetwork: Boolean
        if (DeviceUtil.isEmui && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On EMUI, other saved networks are disabled so the device switches to the requested one
            val configuredNetworks = wifiManager.configuredNetworks
            for (wifiConfiguration in configuredNetworks) {
                if (wifiConfiguration.networkId != netId) {
                    Log.i(TAG, "disable configured network id is ${wifiConfiguration.networkId}")
                    wifiManager.disableNetwork(wifiConfiguration.networkId)
                }
            }
            // Passing true asks the platform to disable the other networks while it tries this
            // one.
            enableNetwork = wifiManager.enableNetwork(netId, true)
        } else {
            // Off EMUI the current link is dropped before the network is enabled, and reconnect
            // afterwards starts association.
            wifiManager.disconnect()
            enableNetwork = wifiManager.enableNetwork(netId, true)
            Log.i(TAG, "tempConfig not null and id is  $netId ,enableNetwork is $enableNetwork")
            wifiManager.reconnect()
        }
        return netId != -1 && enableNetwork
    }

    /**
     * True only when the IPv4 address is non-zero, meaning one has been assigned, and the
     * connected SSID with its quotes cut off equals the trimmed target. A reported "\"Home\"" with
     * target " Home " gives true. A null ssid or absent connection info gives false.
     */
    fun isAlreadyConnected(ssid: String?): Boolean {
        if (ssid == null) return false
        val connectionInfo = wifiManager.connectionInfo
        if (connectionInfo != null) {
            val connectionSsid = connectionInfo.ssid
            val ipAddress = connectionInfo.ipAddress
            if (ipAddress != 0) {
                connectionSsid.trim()
                val targetSsid = ssid.trim()
                // The connected SSID is reported wrapped in quotes
                val currentSsid = connectionSsid.substring(1, connectionSsid.length - 1)
                if (targetSsid == currentSsid) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * A null receiver is ignored, and any registration exception is printed rather than passed on,
     * so callers never see it.
     */
    private fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter) {
        if (receiver == null) return
        try {
            appContext.registerReceiver(receiver, filter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered; swallowing it lets the clear methods finish even after a failed registration.
     */
    private fun unregisterReceiver(receiver: BroadcastReceiver?) {
        if (receiver == null) return
        try {
            appContext.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
        }
    }

    /**
     * Classes returned by both getSecurityMode overloads; EAP only when no WPA or WEP marker is
     * present.
     */
    enum class SecurityMode {
        OPEN,
        WEP,
        WPA,
        WPA2,
        EAP
    }
}
