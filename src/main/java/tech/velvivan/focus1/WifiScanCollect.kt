/*
 * Feeds each reply from the tool's receive flow to a WifiScanCollector, which fills the shared
 * map.
 */
package tech.velvivan.focus1

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal class WifiScanCollect(
    private val tool: UdpTool,
    private val sendJob: Ref.ObjectRef<Job?>,
    private val timeoutJob: Ref.ObjectRef<Job?>,
    private val map: MutableMap<String, WifiInfo>
) {

    suspend fun run(scope: CoroutineScope) {
        val nextJob = Ref.ObjectRef<Job?>()
        nextJob.element = null
        scope.run {
            // The scope is passed as both the launch scope and the cancel scope, so when the idle
            // timer cancels it, this collect call ends.
            tool.onReceive().collect(
                WifiScanCollector(
                    sendJob,
                    timeoutJob,
                    map,
                    nextJob,
                    scope,
                    scope
                )
            )
        }
    }
}
