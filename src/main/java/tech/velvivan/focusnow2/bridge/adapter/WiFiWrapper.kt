/*
 * Pairs a WifiInfo with a mutable checked flag, which starts false.
 */
package tech.velvivan.focusnow2.bridge.adapter

import tech.velvivan.focusnow2.bridge.data.WifiInfo

data class WiFiWrapper(var wifi: WifiInfo, var isChecked: Boolean = false)
