/*
 * Throttles scan requests: a tap within 3000 ms of the last accepted one only shows a wait toast.
 * Otherwise the tap records the time, clears data, shows the loading dialog and starts a Wi-Fi
 * scan one second later.
 */
package tech.velvivan.focusnow2.bridge

import android.view.View
import tech.velvivan.commonlib.toast
import tech.velvivan.headbanddemo.R

internal class SearchHeadbandApClickListener(private val activity: BridgeBuilderBuildActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val now = System.currentTimeMillis()
        // Zero means no scan yet, so the first tap always passes.
        if (activity.lastSearchTime == 0L) {
            activity.lastSearchTime = now
        } else {
            if (now - activity.lastSearchTime < 3000) {
                val waitMessage = activity.getString(R.string.wait_to_refresh_network)
                activity.toast(waitMessage)
                return
            }
        }
        activity.lastSearchTime = now
        activity.apply {
            clearData()
            showLoadingDialog(true)
            handler.postDelayed({ startWiFiScan() }, 1000)
        }
    }
}
