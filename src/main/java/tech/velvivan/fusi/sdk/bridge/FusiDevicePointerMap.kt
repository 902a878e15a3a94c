package tech.velvivan.fusi.sdk.bridge

/**
 * The MACs that hold a native device handle: from connect until disconnect.
 */
object FusiDevicePointerMap {
    private val macs = mutableSetOf<String>()

    fun has(mac: String): Boolean = macs.contains(mac)

    internal fun put(mac: String) = macs.add(mac)

    internal fun remove(mac: String) = macs.remove(mac)
}
