package tech.velvivan.focus1

import java.util.concurrent.TimeoutException
import kotlin.math.roundToLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onCompletion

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
        ip: String = "255.255.255.255"
    ): DeviceInfo {
        return searchDevice(UdpTool(), targetSn, timeout, sendInterval, ip)
    }

    fun searchDevices(
        sendInterval: Long = 1000,
        expireTime: Long = 5000,
        ip: String = "255.255.255.255"
    ): Flow<List<DeviceInfo>> {
        val udpTool = UdpTool()
        // onCompletion disposes the tool however collection ends: normally, on error or on
        // cancellation.
        return searchDevices(udpTool, sendInterval, expireTime, ip).onCompletion { udpTool.dispose() }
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
                val deviceInfo = searchDevice(udpTool, targetSn, timeout, sendInterval)

                delay(100)
                udpTool.send("+ok", deviceInfo.ip)

                delay(100)
                return@retryAction scanWifiList(udpTool, deviceInfo.ip, stepTimeout, sendInterval)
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
                val deviceInfo = searchDevice(udpTool, targetSn, timeout, sendInterval)

                delay(1000)
                udpTool.send("+ok", deviceInfo.ip)

                return@retryAction switchWifi(udpTool, deviceInfo.ip, wifiInfo, stepTimeout, sendInterval)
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
