/*
 * Runs the final connection check again, posted two seconds after a scan that found no headbands.
 */
package tech.velvivan.focusnow2.bridge

internal class ScanRetry(private val listener: HeadbandFoundListener) : Runnable {
    override fun run() {
        listener.activity.getFinallyConnectionResult()
    }
}
