/*
 * Sends a list of commands over UDP, one per ticker tick. The same command is resent every
 * sendInterval milliseconds until the shared cmdIndex counter advances, as DataJobCollector does
 * on each "+ok" reply.
 */
package tech.velvivan.focus1

import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ObsoleteCoroutinesApi::class)
internal suspend fun CoroutineScope.runWifiCommands(
    tool: UdpTool,
    ip: String,
    timeout: Long,
    sendInterval: Long,
    cmdList: List<String>,
    dataJob: Job,
    tickerJob: Ref.ObjectRef<Job?>,
    timeoutJob: Ref.ObjectRef<Job>,
    cmdIndex: Ref.IntRef,
    currentIndex: Ref.IntRef
) {
    ticker(sendInterval, 0L).consumeEach {
        if (cmdIndex.element < cmdList.size) {
            val command = cmdList[cmdIndex.element]
            tool.send(command, ip)

            if (command == "AT+Z\r") {
                // AT+Z 指令放出去之后不用等回复
                dataJob.cancel()
                tickerJob.element?.cancel()
                timeoutJob.element.cancel()
            } else {
                // Restart the timeout only when a new command is first sent. For example, with
                // currentIndex 0 and cmdIndex 1, the timer restarts once, and later resends of
                // command 1 leave it running.
                if (cmdIndex.element > currentIndex.element) {
                    timeoutJob.element.cancel()
                    timeoutJob.element = launch {
                        // This fires only if no new command index arrives within timeout, because
                        // each advance cancels this job first.
                        delay(timeout)
                        throw TimeoutException("switch wifi timeout")
                    }
                    currentIndex.element = cmdIndex.element
                }
            }
        }
    }
}
