/*
 * Ends setup after a successful match by hiding the loading dialog, cancelling pending handler
 * tasks, returning to the setup root and finishing the activity.
 */
package tech.velvivan.focusnow2.bridge

import tech.velvivan.HeadbandSetup

internal class FinishRunnable(private val listener: HeadbandFoundListener) : Runnable {
    override fun run() {
        listener.activity.dismissLoadingDialog()
        listener.activity.handler.removeCallbacksAndMessages(null)
        HeadbandSetup.backToRoot(listener.activity)
        listener.activity.finish()
    }
}
