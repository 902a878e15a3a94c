package tech.velvivan.fusi.sdk

/**
 * A network for the headband's Wi-Fi module; encryption as the module's AT+WSKEY takes it.
 */
class Wifi(val ssid: String, val mac: String, val encryption: String)
