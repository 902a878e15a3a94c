/*
 * Handles the result of each headband scan during the final connection check. A scanned headband
 * matches when the trimmed, uppercased last four characters of its MAC equal those of the
 * activity's headband. On a match the progress ring is filled, the configuration and current SSID
 * are stored, and FinishRunnable is scheduled. Otherwise the check is retried every two seconds
 * through ConfirmRetry or ScanRetry, and only a non-empty scan reports failure once
 * searchConfirmTimes passes its limit.
 */
package tech.velvivan.focusnow2.bridge

import android.widget.TextView
import tech.velvivan.focusnow2.widget.CircleProgressBar
import tech.velvivan.fusi.sdk.FusiHeadband
import tech.velvivan.fusi.sdk.OnFoundFusiHeadbandListener
import tech.velvivan.headband.ConfigureHeadband
import tech.velvivan.headband.HeadbandManager
import tech.velvivan.headband.configureHeadband
import tech.velvivan.headband.configureSsid
import tech.velvivan.headband.wifi.WifiController
import tech.velvivan.headbanddemo.R

internal class HeadbandFoundListener(val activity: BridgeBuilderBuildActivity) : OnFoundFusiHeadbandListener {
    override fun onFoundFusiHeadband(out: MutableList<FusiHeadband>) {
        d("getFinallyConnectionResult and searchHeadbands call back method invoked")
        // Set on every callback, whether the scan returned entries or not.
        activity.searchConfirmCallbacked = true
        if (out.size > 0) {
            out.forEach {
                d("it.mac.trim().takeLast(4).toUpperCase() is ${it.mac.trim().takeLast(4).toUpperCase()} and headband!!.mac.trim().takeLast(4).toUpperCase() is ${activity.headband!!.mac.trim().takeLast(4).toUpperCase()}")
                // Headbands are matched by the last four characters of their MAC address
                if (it.mac.trim().takeLast(4).toUpperCase() == activity.headband!!.mac.trim().takeLast(4).toUpperCase()) {
                    // Rebuilds the stored headband from the scanned entry, so its full MAC, name
                    // and IP replace the earlier ones.
                    activity.headband = FusiHeadband.createFusiHeadband(it.mac, it.name, it.ip)
                    // Cancelling stops further BuildProgressUpdater frames, so the ring stays at
                    // the 1f set on the next line.
                    activity.valueAnimator.cancel()
                    activity.findViewById<CircleProgressBar>(R.id.pb_building).progress = 1f
                    activity.findViewById<TextView>(R.id.tv_build_result).text =
                        activity.getString(R.string.configure_success)
                    configureHeadband = ConfigureHeadband(it.name, it.mac, it.ip, "fusi")
                    // Falls back to an empty string when no current SSID is reported.
                    configureSsid = WifiController.getCurrentSsid() ?: ""
                    HeadbandManager.check()
                    activity.showLoadingDialog()
                    // Clearing pending tasks removes the BuildTimeout failure timer, so only
                    // FinishRunnable runs, 1.5 seconds later.
                    activity.handler.removeCallbacksAndMessages(null)
                    activity.handler.postDelayed(FinishRunnable(this), 1500)
                    d("now headband ip is ${activity.headband!!.ip} and mac is ${activity.headband!!.mac}")
                    // Returning here skips the remaining entries and the retry logic below.
                    return
                }
            }
            // The count is read but not changed here. At 25 a ConfirmRetry is still posted, while
            // at 26 the build is failed at once.
            if (activity.searchConfirmTimes <= 25) {
                d("getFinallyConnectionResult searchConfirmTimes <=10")
                activity.handler.postDelayed(ConfirmRetry(this), 2000)
            } else {
                e("search headband failed at last step")
                d("getFinallyConnectionResult and no useful headband scan out")
                activity.afterCreateConnectionFailed()
            }
        } else {
            d("getFinallyConnectionResult and no headbands scan out")
            // An empty scan retries only while searchConfirmTimes is at most 15. Above that no
            // task is posted here and no failure is reported.
            if (activity.searchConfirmTimes <= 15) {
                activity.handler.postDelayed(ScanRetry(this), 2000)
            }
        }
    }
}
