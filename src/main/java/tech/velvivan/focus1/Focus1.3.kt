package tech.velvivan.focus1

import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

suspend fun UdpTool.switchWifi(
    wifiInfo: WifiInfo,
    timeout: Long,
    sendInterval: Long,
    ip: String
) = coroutineScope {
    init()
    val commands = listOf(
        "AT+WSSSID=${wifiInfo.ssid}\r",
        "AT+WSKEY=${wifiInfo.encryption},${wifiInfo.password}\r",
        "AT+WMODE=STA\r",
        "AT+Z\r",
    )
    var cmdIndex = 0
    var sendJob: Job? = null
    // Every acknowledged reply moves on to the next command.
    val dataJob = launch {
        onReceive().collect { reply ->
            if (reply.contains("+ok")) {
                cmdIndex++
            }
        }
    }
    var timeoutJob = launch {
        delay(timeout)
        // Throwing here fails the whole coroutineScope and cancels sending and collecting, unless
        // the send loop cancels this job first.
        throw TimeoutException("switch wifi timeout")
    }
    var lastIndex = cmdIndex
    // Resends the current command until it is acknowledged, then stops the helpers.
    sendJob = launch {
        // Each command is resent every sendInterval until a "+ok" reply advances cmdIndex, and any
        // "+ok" counts, whichever command it answers.
        while (cmdIndex < commands.size) {
            lastIndex = cmdIndex
            send(ip, commands[lastIndex])
            delay(sendInterval)
        }
        dataJob.cancel()
        timeoutJob.cancel()
        sendJob?.cancel()
    }
}
