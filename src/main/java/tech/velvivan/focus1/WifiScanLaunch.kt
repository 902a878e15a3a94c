/*
 * Starts collection in a new child coroutine of the given scope, and that coroutine's own scope is
 * what the idle timer later cancels; run returns at once.
 */
package tech.velvivan.focus1

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class WifiScanLaunch(
    private val tool: UdpTool,
    private val sendJob: Ref.ObjectRef<Job?>,
    private val timeoutJob: Ref.ObjectRef<Job?>,
    private val map: MutableMap<String, WifiInfo>
) {

    fun run(scope: CoroutineScope) {
        scope.launch {
            WifiScanCollect(tool, sendJob, timeoutJob, map).run(this)
        }
    }
}
