/*
 * Repeatedly broadcasts a UDP search request to ip while a sibling coroutine runs
 * SearchDevicesBlock with this producer scope. Both are children of the producer and loop without
 * end, so they keep running until it is cancelled.
 */
package tech.velvivan.focus1

import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.launch

@OptIn(ObsoleteCoroutinesApi::class)
internal suspend fun ProducerScope<List<DeviceInfo>>.searchDevicesBlock(
    tool: UdpTool,
    expireTime: Long,
    sendInterval: Long,
    ip: String
) {
    // Must complete before the receiver below listens.
    tool.init()

    // Shared only with SearchDevicesBlock; as a HashSet it ignores duplicate DeviceInfo entries.
    val foundDevices: HashSet<DeviceInfo> = hashSetOf()
    val expiryJobs: MutableMap<String, Job> = mutableMapOf()

    launch { SearchDevicesBlock(tool, expireTime, this@searchDevicesBlock, foundDevices, expiryJobs)(this) }

    // Broadcast the search request at a fixed interval, starting immediately
    launch {
        ticker(sendInterval, 0L).consumeEach {
            tool.send("HF-A11ASSISTHREAD", ip)
        }
    }
}
