/*
 * A callback that takes no action when invoked and returns Unit.
 */
package tech.velvivan.focusnow2.bridge

internal object ClientConnectToWiFiCallback : () -> Unit {
    override fun invoke() {

    }
}
