/*
 * Supplies a new empty mutable list of ScanResult on each invocation.
 */
package tech.velvivan.focusnow2.bridge

import android.net.wifi.ScanResult

internal object ScanResultListFactory: () -> MutableList<ScanResult> {
    override fun invoke(): MutableList<ScanResult> = mutableListOf()
}
