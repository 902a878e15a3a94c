/*
 * Orders Wi-Fi scan results by signal level, highest first; for example, level -40 sorts before
 * -70.
 */
package tech.velvivan.focusnow2.bridge

import android.net.wifi.ScanResult
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ScanLevelComparator : Comparator<ScanResult> {
    /**
     * Swapped arguments sort stronger signals first.
     */
    override fun compare(a: ScanResult, b: ScanResult): Int = compareValues(b.level, a.level)
}
