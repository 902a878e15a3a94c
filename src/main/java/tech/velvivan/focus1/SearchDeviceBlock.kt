/*
 * Finds one device over UDP by starting a receive task for targetSn, resending a search command to
 * ip on a fixed period, and racing both against a timer. When the device is found, the timer and
 * the sender are cancelled. tool.init() runs before the searching or sending starts.
 */
package tech.velvivan.focus1

import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.searchDeviceBlock(
    tool: UdpTool,
    targetSn: String?,
    sendInterval: Long,
    ip: String,
    timeout: Long
): DeviceInfo = SearchDeviceBlock(tool, targetSn, sendInterval, ip, timeout)(this)

internal class SearchDeviceBlock(
    private val tool: UdpTool,
    private val targetSn: String?,
    private val sendInterval: Long,
    private val ip: String,
    private val timeout: Long
) {
    suspend operator fun invoke(scope: CoroutineScope): DeviceInfo {
        // init udp tool
        tool.init()

        // start to search task
        val task = scope.async { tool.searchDeviceTask(targetSn) }

        // send search command each 'sendInterval' ms
        val searchJob = scope.launch {
            // A zero initial delay sends the first search at once, then one every sendInterval ms.
            ticker(sendInterval, 0L).consumeEach {
                tool.send("HF-A11ASSISTHREAD", ip)
            }
        }

        // a job to cancel search and throw timeout exception
        val timeoutJob = scope.launch {
            delay(timeout)
            searchJob.cancel()
            // This is thrown inside a child job launched in scope, so it surfaces through that
            // scope rather than as invoke's return value.
            throw TimeoutException("Search device $targetSn timeout!")
        }

        return task.await().apply {
            timeoutJob.cancel()
            searchJob.cancel()
        }
    }
}
