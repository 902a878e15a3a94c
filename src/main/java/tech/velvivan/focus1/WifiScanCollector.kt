/*
 * Handles each reply string. A reply containing "+ok" stops the pending send and timeout jobs. A
 * reply that parses to a network with a nonempty SSID also stops them, is stored under its SSID,
 * and restarts a one-second idle timer that cancels collection.
 */
package tech.velvivan.focus1

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class WifiScanCollector(
    private val sendJob: Ref.ObjectRef<Job?>,
    private val timeoutJob: Ref.ObjectRef<Job?>,
    private val map: MutableMap<String, WifiInfo>,
    private val nextJob: Ref.ObjectRef<Job?>,
    private val launchScope: CoroutineScope,
    private val flowScope: CoroutineScope
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        // The "+ok" acknowledgement returns without starting or restarting the idle timer.
        if (value.contains("+ok")) {
            sendJob.element?.cancel()
            timeoutJob.element?.cancel()
            return
        }
        val info = WifiInfo.fromReply(value)
        if (info == null || info.ssid.isEmpty()) return
        sendJob.element?.cancel()
        timeoutJob.element?.cancel()
        // Duplicate SSIDs keep the first reply seen, but later ones still reset the timer below.
        if (!map.containsKey(info.ssid)) {
            map[info.ssid] = info
        }
        // Restart the idle timer: collection ends once no new network arrives for a while
        nextJob.element?.cancel()
        nextJob.element = launchScope.launch {
            WifiScanDelayCancel(flowScope).run()
        }
    }
}
