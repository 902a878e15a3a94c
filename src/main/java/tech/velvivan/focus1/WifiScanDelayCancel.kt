/*
 * Waits one second, then cancels the given scope, which ends the flow collection running in it.
 */
package tech.velvivan.focus1

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay

internal class WifiScanDelayCancel(private val flowScope: CoroutineScope) {

    suspend fun run() {
        delay(1000)
        flowScope.cancel()
    }
}
