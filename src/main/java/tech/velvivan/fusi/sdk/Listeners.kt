/*
 * Single-method callbacks through which headband searches, readings, connection and contact
 * changes, Wi-Fi switches and firmware updates reach the caller; being fun interfaces, all but the
 * last accept Kotlin lambdas.
 */
package tech.velvivan.fusi.sdk

fun interface OnFoundFusiHeadbandListener {
    fun onFoundFusiHeadband(out: MutableList<FusiHeadband>)
}

fun interface OnErrorListener {
    fun onError(error: FusiHeadbandError)
}

fun interface OnAttentionListener {
    fun onAttention(attention: Double)
}

fun interface OnMeditationListener {
    fun onMeditation(meditation: Double)
}

/**
 * connectionState is a HeadbandConnectivity ordinal.
 */
fun interface OnConnectionChangeListener {
    fun onConnectionChange(connectionState: Int)
}

/**
 * contactState is a HeadbandContactState ordinal.
 */
fun interface OnContactStateChangeListener {
    fun onContactStateChange(contactState: Int)
}

fun interface OnWifiSwitchListener {
    fun onWifiSwitch(result: Boolean)
}

/**
 * Not a fun interface, since it has two methods; both arguments may be null.
 */
interface OnFirmwareUpdateListener {
    fun onUpdate(status: FirmwareUpdateStatus?)
    fun onError(error: FusiHeadbandError?)
}
