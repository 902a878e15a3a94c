package tech.velvivan.focus1

import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch

object Focus1 {

    /**
     * Callers write Focus1.sendInterval because their own parameter of the same name shadows this
     * constant.
     */
    const val sendInterval = 1000L

    suspend fun searchDevice(
        targetSn: String,
        timeout: Long,
        sendInterval: Long = 1000,
        ip: String = broadcastIp
    ): DeviceInfo {
        // The tool is disposed however the search ends, so its socket and listening loop are freed.
        val udpTool = UdpTool()
        try {
            return udpTool.searchDevice(targetSn, timeout, sendInterval, ip)
        } finally {
            udpTool.dispose()
        }
    }

    fun searchDevices(
        sendInterval: Long = 1000,
        expireTime: Long = 5000,
        ip: String = broadcastIp
    ): Flow<List<DeviceInfo>> {
        val udpTool = UdpTool()
        // onCompletion disposes the tool however collection ends: normally, on error or on
        // cancellation.
        return udpTool.searchDevices(sendInterval, expireTime, ip).onCompletion { udpTool.dispose() }
    }

    /**
     * 扫描Wi-Fi列表
     */
    suspend fun scanWifiList(targetSn: String, timeout: Long, sendInterval: Long = Focus1.sendInterval): List<WifiInfo> {
        // The device-side step gets a third of the overall timeout
        val stepTimeout = (timeout / 3.0).roundToLong()
        return retryAction(3) {

            // A fresh UdpTool per attempt, disposed in finally, so a timed-out attempt frees it
            // before the next try.
            val udpTool = UdpTool()

            try {
                val deviceInfo = udpTool.searchDevice(targetSn, timeout, sendInterval)

                delay(100)
                udpTool.send("+ok", deviceInfo.ip)

                delay(100)
                return@retryAction udpTool.scanWifiList(deviceInfo.ip, stepTimeout, sendInterval)
            } finally {
                udpTool.dispose()
            }
        }
    }

    /**
     * 切换到指定热点
     */
    suspend fun switchWifi(targetSn: String, wifiInfo: WifiInfo, timeout: Long, sendInterval: Long = Focus1.sendInterval) {
        // The device-side step gets a third of the overall timeout
        val stepTimeout = (timeout / 3.0).roundToLong()
        return retryAction(3) {

            val udpTool = UdpTool()

            try {
                val deviceInfo = udpTool.searchDevice(targetSn, timeout, sendInterval)

                delay(1000)
                udpTool.send("+ok", deviceInfo.ip)

                return@retryAction udpTool.switchWifi(deviceInfo.ip, wifiInfo, stepTimeout, sendInterval)
            } finally {
                udpTool.dispose()
            }
        }
    }

    suspend fun testRetry() {
        retryAction(3) {
            delay(1000)
            println("success")
        }
    }

    /**
     * Only TimeoutException is retried, and only until tryCount attempts have run; the last one is
     * rethrown. Any other exception leaves at once, and a tryCount of 1 or less allows one
     * attempt.
     */
    private suspend inline fun <T> retryAction(tryCount: Int, action: suspend () -> T): T {
        var attempt = 0
        while (true) {
            attempt++
            try {
                return action()
            } catch (e: TimeoutException) {
                if (attempt >= tryCount) {
                    throw e
                }
            }
        }
    }

}

/**
 * Limited broadcast address, so a probe reaches every host on the local segment without knowing a
 * device's address. The one setting for it: runs and tests point it at 127.0.0.1 with the system
 * property focus1.broadcastIp (or set it here).
 */
var broadcastIp: String = System.getProperty("focus1.broadcastIp") ?: "255.255.255.255"

private var enableLog = true

fun setEnableLog(enable: Boolean) {
    enableLog = enable
}

fun log(message: String) {
    if (enableLog) println(message)
}

/**
 * coroutineScope returns only after every coroutine the helper launches has finished.
 */
suspend fun UdpTool.searchDevice(
    targetSn: String,
    timeout: Long,
    sendInterval: Long = 1000,
    ip: String = broadcastIp
): DeviceInfo =
    coroutineScope { searchDeviceBlock(this@searchDevice, targetSn, sendInterval, ip, timeout) }

/**
 * channelFlow lets the helper send device lists from several coroutines it launches.
 */
fun UdpTool.searchDevices(sendInterval: Long = 1000, expireTime: Long = 5000, ip: String = broadcastIp): Flow<List<DeviceInfo>> =
    channelFlow { searchDevicesBlock(this@searchDevices, expireTime, sendInterval, ip) }

suspend fun UdpTool.scanWifiList(
    ip: String,
    timeout: Long,
    sendInterval: Long = 1000
): List<WifiInfo> = coroutineScope { scanWifiListBlock(this@scanWifiList, sendInterval, ip, timeout) }

suspend fun UdpTool.switchWifi(
    ip: String,
    wifiInfo: WifiInfo,
    timeout: Long,
    sendInterval: Long = 1000
): Unit = coroutineScope { switchWifiBlock(this@switchWifi, wifiInfo, timeout, sendInterval, ip) }

internal suspend fun CoroutineScope.scanWifiListBlock(
    tool: UdpTool,
    sendInterval: Long,
    ip: String,
    timeout: Long
): List<WifiInfo> = with(tool) {
    val sendWifiScanCmdJob = Ref.ObjectRef<Job?>()
    val timeOutJob = Ref.ObjectRef<Job?>()
    init()
    // The task stops resending and the timeout once the module answers.
    val task = async { WifiScanTask(tool, sendWifiScanCmdJob, timeOutJob).run() }
    // Keep sending the scan command until the task finishes or the timeout fires
    sendWifiScanCmdJob.element = launch {
        // A zero initial delay sends the first command at once.
        ticker(sendInterval, 0).consumeEach {
            send("AT+WSCAN\r", ip)
        }
    }
    timeOutJob.element = launch {
        delay(timeout)
        // Throwing fails the whole scope, which cancels the receiver and the sender, and the
        // caller gets the TimeoutException.
        throw TimeoutException("scan wifi list timeout")
    }
    val result = task.await()
    sendWifiScanCmdJob.element?.cancel()
    timeOutJob.element?.cancel()
    result
}

internal suspend fun UdpTool.searchDeviceTask(targetSn: String?): DeviceInfo = coroutineScope {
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

internal suspend fun CoroutineScope.switchWifiBlock(
    tool: UdpTool,
    wifiInfo: WifiInfo,
    timeout: Long,
    sendInterval: Long,
    ip: String
): Unit = with(tool) {
    init()
    val commands = listOf(
        "AT+WSSSID=${wifiInfo.ssid}\r",
        "AT+WSKEY=${wifiInfo.encryption},${wifiInfo.password}\r",
        "AT+WMODE=STA\r",
        "AT+Z\r",
    )
    val cmdIndex = Ref.IntRef()
    val currentIndex = Ref.IntRef()
    val sendJob = Ref.ObjectRef<Job?>()
    // Every acknowledged reply moves on to the next command.
    val dataJob = launch {
        onReceive().collect(DataJobCollector(cmdIndex))
    }
    val timeoutJob = Ref.ObjectRef<Job>()
    timeoutJob.element = launch {
        delay(timeout)
        // Throwing here fails the whole coroutineScope and cancels sending and collecting, unless
        // the send loop cancels this job first.
        throw TimeoutException("switch wifi timeout")
    }
    // Resends the current command until it is acknowledged; once AT+Z is out it stops the helpers.
    sendJob.element = launch {
        runWifiCommands(tool, ip, timeout, sendInterval, commands, dataJob, sendJob, timeoutJob, cmdIndex, currentIndex)
    }
}
