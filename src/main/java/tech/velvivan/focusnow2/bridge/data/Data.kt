/*
 * Derives a WifiInfo encryption string from its capabilities through WifiController.
 */
package tech.velvivan.focusnow2.bridge.data

import tech.velvivan.headband.wifi.WifiController

val WifiInfo.encryption: String
    get() = WifiController.convertToEncryption(capabilities)
