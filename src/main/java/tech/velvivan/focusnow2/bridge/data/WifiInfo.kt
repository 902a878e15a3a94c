/*
 * Serializable value holding one network's ssid, mac, level, frequency and capabilities.
 */
package tech.velvivan.focusnow2.bridge.data

import java.io.Serializable

data class WifiInfo(val ssid: String, val mac: String, val level: Int, val frequency: Int, val capabilities: String) : Serializable
