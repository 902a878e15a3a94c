/*
 * Keeps a live device list from UDP replies: each parsed reply restarts a per-MAC expiry timer,
 * and the channel gets a snapshot of set whenever a device is added or expires. set and jobs
 * belong to the caller and are changed here.
 */
package tech.velvivan.focus1

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

internal class SearchDevicesBlock(
    private val tool: UdpTool,
    private val expireTime: Long,
    private val channel: ProducerScope<List<DeviceInfo>>,
    private val set: HashSet<DeviceInfo>,
    private val jobs: MutableMap<String, Job>
) {
    // how to cancel the coroutine scope?
    suspend operator fun invoke(scope: CoroutineScope) {
        tool.onReceive().collect { sn ->
            val deviceInfo = DeviceInfo.fromReply(sn) ?: return@collect
            val isNew = set.contains(deviceInfo).not()
            // Any pending expiry for this MAC is dropped, so a repeated reply keeps the device
            // alive; known devices send nothing new.
            jobs[deviceInfo.mac]?.cancel()
            jobs.remove(deviceInfo.mac)
            if (isNew) {
                set.add(deviceInfo)
                channel.trySend(set.toList())
            }
            // expire device
            val expireJob = scope.launch {
                delay(expireTime)
                jobs.remove(deviceInfo.mac)
                if (set.contains(deviceInfo)) {
                    set.remove(deviceInfo)
                    channel.trySend(set.toList())
                }
            }
            jobs[deviceInfo.mac] = expireJob
        }
    }
}
