package tech.velvivan.focusnow2.bridge

import android.net.wifi.ScanResult
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ScanLevelComparator<T> : Comparator<T> {
    /**
     * Swapped arguments sort stronger signals first; elements that are not ScanResult throw.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as ScanResult).level, (a as ScanResult).level)
}
