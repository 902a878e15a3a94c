package tech.velvivan.fusi.sdk

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import tech.velvivan.focus1.Focus1
import tech.velvivan.focus1.WifiInfo
import tech.velvivan.fusi.sdk.bridge.EEGData
import tech.velvivan.fusi.sdk.bridge.EEGStats
import tech.velvivan.fusi.sdk.bridge.FusiDevicePointerMap
import tech.velvivan.libfusi.Focus1Headband
import tech.velvivan.libfusi.Focus1HeadbandDelegate
import tech.velvivan.libfusi.HeadbandConnectivity
import tech.velvivan.libfusi.HeadbandContactState

/**
 * One headband over libfusi's Focus1Headband; its events arrive on the main thread.
 */
class FusiHeadband private constructor(val mac: String, val name: String, val ip: String) : Focus1HeadbandDelegate {

    companion object {
        @JvmStatic
        fun createFusiHeadband(mac: String, name: String, ip: String) = FusiHeadband(mac, name, ip)
    }

    /**
     * A HeadbandConnectivity ordinal.
     */
    var connectionState = HeadbandConnectivity.DISCONNECTED.ordinal
        private set

    /**
     * A HeadbandContactState ordinal.
     */
    var deviceContactState = HeadbandContactState.NO_CONTACT.ordinal
        private set

    /**
     * 0..1, or null before connect.
     */
    val batteryLevel: Double?
        get() = (call("getBatteryLevel") as Double?)?.takeIf { it >= 0 }

    val firmwareVersion: String?
        get() = call("getFirmwareVersion") as String?

    private var onConnectionChangeListener: OnConnectionChangeListener? = null
    private var onContactStateChangeListener: OnContactStateChangeListener? = null
    private var onAttentionListener: OnAttentionListener? = null
    private var onMeditationListener: OnMeditationListener? = null

    // Focus1Headband's constructor and calls are package-private in libfusi, so they are reached
    // through reflection.
    private val device = Focus1Headband::class.java.getDeclaredConstructor(
        String::class.java, String::class.java, String::class.java, Focus1HeadbandDelegate::class.java
    ).apply { isAccessible = true }.newInstance(mac, name, ip, this)

    private fun call(method: String, vararg args: Any): Any? =
        Focus1Headband::class.java.declaredMethods.first { it.name == method }.apply { isAccessible = true }.invoke(device, *args)

    /**
     * A null listener keeps the one set before.
     */
    fun connect(listener: OnConnectionChangeListener?) {
        listener?.let { onConnectionChangeListener = it }
        FusiDevicePointerMap.put(mac)
        call("connect")
    }

    fun disconnect() {
        call("disconnect")
        FusiDevicePointerMap.remove(mac)
    }

    fun setForeheadLEDLight(r: Int, g: Int, b: Int) {
        call("setLEDColor", r, g, b)
    }

    fun setOnAttentionListener(listener: OnAttentionListener?) {
        onAttentionListener = listener
    }

    fun setOnMeditationListener(listener: OnMeditationListener?) {
        onMeditationListener = listener
    }

    fun setOnConnectionChangeListener(listener: OnConnectionChangeListener?) {
        onConnectionChangeListener = listener
    }

    fun setOnContactStateChangeListener(listener: OnContactStateChangeListener?) {
        onContactStateChangeListener = listener
    }

    /**
     * Sends the headband's Wi-Fi module the network and password (the module is found by the
     * last four characters of the name, its serial); the listener gets whether it switched.
     */
    fun switchWifi(wifi: Wifi, password: String, listener: OnWifiSwitchListener) {
        MainScope().launch {
            val result = try {
                Focus1.switchWifi(name.takeLast(4), WifiInfo(wifi.ssid, wifi.mac, wifi.encryption, password), 10_000)
                true
            } catch (e: Exception) {
                false
            }
            listener.onWifiSwitch(result)
        }
    }

    /**
     * Not yet available: the OTA work finishes it; until then it reports an error.
     */
    fun updateFirmware(firmware: ByteArray, listener: OnFirmwareUpdateListener) {
        listener.onError(FusiHeadbandError("Firmware update is not available"))
    }

    override fun onConnectivityChanged(connectivity: HeadbandConnectivity) {
        connectionState = connectivity.ordinal
        onConnectionChangeListener?.onConnectionChange(connectionState)
    }

    override fun onContactStateChange(state: HeadbandContactState) {
        deviceContactState = state.ordinal
        onContactStateChangeListener?.onContactStateChange(deviceContactState)
    }

    override fun onAttention(value: Double) {
        onAttentionListener?.onAttention(value)
    }

    override fun onMeditation(value: Double) {
        onMeditationListener?.onMeditation(value)
    }

    override fun onEEGData(eegData: EEGData.ByReference) {}

    override fun onEEGStats(eegStats: EEGStats.ByReference) {}

    override fun onSignalQualityWarning() {}
}
