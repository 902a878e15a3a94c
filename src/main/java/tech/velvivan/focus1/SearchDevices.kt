package tech.velvivan.focus1

import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.launch

@OptIn(ObsoleteCoroutinesApi::class)
private suspend fun ProducerScope<Device.Info?>.runDeviceSearch(
    tool: UdpTool,
    sendInterval: Long,
    expireTime: Long,
    ip: String
) {
    // Must complete before the receiver below reads tool.socket.
    tool.init()

    // Both collections go only to the receiver; this function never reads them.
    val identityHashSet: HashSet<Device.Info> = hashSetOf()
    val timerMap: MutableMap<Device.Info, Long> = mutableMapOf()

    launch { tool.socket.receiveDevices(this@runDeviceSearch, identityHashSet, timerMap, expireTime) }

    // Broadcast the search request at a fixed interval, starting immediately
    launch {
        ticker(sendInterval, 0L).consumeEach {
            tool.send("HF-A11ASSISTHREAD", ip)
        }
    }
}
