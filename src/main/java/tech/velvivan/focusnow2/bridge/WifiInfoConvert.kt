/*
 * Builds an SDK Wifi from a WifiInfo's ssid, mac and encryption, in that order.
 */
package tech.velvivan.focusnow2.bridge

import tech.velvivan.focusnow2.bridge.data.WifiInfo
import tech.velvivan.focusnow2.bridge.data.encryption
import tech.velvivan.fusi.sdk.Wifi

fun WifiInfo.convert(): Wifi {
    return Wifi(this.ssid, this.mac, this.encryption)
}
