/*
 * Runs one scan and returns the networks found, in first-arrival order because mutableMapOf keeps
 * insertion order.
 */
package tech.velvivan.focus1

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref

internal class WifiScanTask(
    private val tool: UdpTool,
    private val sendJob: Ref.ObjectRef<Job?>,
    private val timeoutJob: Ref.ObjectRef<Job?>
) {

    suspend fun run(): List<WifiInfo> {
        val map = mutableMapOf<String, WifiInfo>()
        // coroutineScope suspends until the launched collection ends. Its cancellation by the idle
        // timer does not fail this scope, so the map is then returned.
        coroutineScope {
            WifiScanLaunch(tool, sendJob, timeoutJob, map).run(this)
        }
        return map.values.toList()
    }
}
