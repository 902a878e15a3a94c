package tech.velvivan.focus1

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Limited broadcast address, so a probe reaches every host on the local segment without knowing a
 * device's address.
 */
const val broadcastIp = "255.255.255.255"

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
