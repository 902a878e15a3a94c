/*
 * Reports the connection build as failed once the one-minute progress window has run out.
 */
package tech.velvivan.focusnow2.bridge

internal class BuildTimeout(private val listener: BuildStopListener) : Runnable {
    override fun run() {
        listener.activity.afterCreateConnectionFailed()
    }
}
