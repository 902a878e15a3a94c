/*
 * Supplies a new, empty mutable list of WifiInfo on each call.
 */
package tech.velvivan.focusnow2.bridge

import tech.velvivan.focusnow2.bridge.data.WifiInfo

internal object EmptyWifiInfoList : () -> MutableList<WifiInfo> {
    override fun invoke(): MutableList<WifiInfo> {
        return mutableListOf()
    }
}
