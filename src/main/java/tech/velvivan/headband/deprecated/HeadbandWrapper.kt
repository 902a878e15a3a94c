package tech.velvivan.headband.deprecated

/**
 * The headband record of the legacy store, kept under "configured headband".
 */
data class HeadbandWrapper(val name: String, val mac: String, val ip: String, val ssid: String?)
