/*
 * Runs the final connection check again, posted two seconds after a scan with no matching
 * headband.
 */
package tech.velvivan.focusnow2.bridge

internal class ConfirmRetry(private val listener: HeadbandFoundListener) : Runnable {
    override fun run() {
        listener.activity.getFinallyConnectionResult()
    }
}
