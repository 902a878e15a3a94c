package tech.velvivan.focusnow2.bridge

import tech.velvivan.focusnow2.bridge.data.WifiInfo
import tech.velvivan.focusnow2.bridge.data.encryption
import tech.velvivan.headband.wifi.WifiController
import timber.log.Timber

const val TAG = "Configure"

fun d(log: String) {
    Timber.tag(TAG).d(log)
}

fun e(log: String) {
    Timber.tag(TAG).e(log)
}

/**
 * A network is accepted only if its frequency is within 2401..2499 inclusive and its security mode
 * is WPA2, WPA or open.
 */
fun WifiInfo.valid(): Boolean {
    return encryption.let {
        (frequency in (2401..2499)) && ((WifiController.getSecurityMode(it) == WifiController.SecurityMode.WPA2) ||
                (WifiController.getSecurityMode(it) == WifiController.SecurityMode.OPEN) ||
                (WifiController.getSecurityMode(it) == WifiController.SecurityMode.WPA))
    }
}
