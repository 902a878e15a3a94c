/*
 * Runs one Wi-Fi scan for the activity: it drops any earlier scan listener, registers a new one
 * and starts the scan. When results arrive, the activity acquires, filters and converts them, in
 * that order, before onDataPrepared.
 */
package tech.velvivan.focusnow2.bridge

import tech.velvivan.headband.wifi.WifiController
import tech.velvivan.headband.wifi.listener.WifiScanListener

internal class StartWiFiScanAction(private val activity: BridgeBuilderBuildActivity) : () -> Unit {
    override fun invoke() {
        WifiController.clearReceiver()
        WifiController.receiveScanResults(object : WifiScanListener {
            override fun onScanResultReady() {
                d("wifi scan result ready")
                activity.run {
                    dismissLoadingDialog()

                    // 单次扫描完成之后主动清除观察者
                    WifiController.clearReceiver()

                    acquireScanResult()
                    filterSupportScanResults()
                    convertScanResults2WiFiList()
                    onDataPrepared()
                }
            }
        })
        // If no result arrives, the loading dialog still closes after 7000 ms.
        activity.handler.postDelayed({ activity.dismissLoadingDialog() }, 7000)
        WifiController.startScan()
    }
}
