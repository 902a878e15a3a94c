package tech.velvivan.focus1

import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

suspend fun UdpTool.scanWifiList(
    sendInterval: Long,
    ip: String,
    timeout: Long
): List<String> = coroutineScope {
    var sendWifiScanCmdJob: Job? = null
    var timeOutJob: Job? = null
    init()
    val task = async {
        val wifiList = onReceive().first().lines().filter { it.isNotBlank() }
        // Cancelling both jobs lets coroutineScope return, since the endless ticker would
        // otherwise keep it open.
        sendWifiScanCmdJob?.cancel()
        timeOutJob?.cancel()
        wifiList
    }
    // Keep sending the scan command until the task finishes or the timeout fires
    sendWifiScanCmdJob = launch {
        // A zero initial delay sends the first command at once.
        ticker(sendInterval, 0).consumeEach {
            send("AT+WSCAN\r", ip)
        }
    }
    timeOutJob = launch {
        delay(timeout)
        // Throwing fails the whole scope, which cancels the receiver and the sender, and the
        // caller gets the TimeoutException.
        throw TimeoutException("scan wifi list timeout")
    }
    val result = task.await()
    sendWifiScanCmdJob?.cancel()
    timeOutJob?.cancel()
    result
}

suspend fun UdpTool.searchDevice(targetSn: String): DeviceInfo = coroutineScope {
    // The device name ends with the last four characters of its serial number
    val task = async {
        // This waits with no timeout until a matching reply arrives.
        onReceive().mapNotNull {
            val deviceInfo = DeviceInfo.fromReply(it)
            if (deviceInfo?.name?.takeLast(4) == targetSn) {
                deviceInfo
            } else {
                null
            }
        }.first()
    }
    task.await()
}
