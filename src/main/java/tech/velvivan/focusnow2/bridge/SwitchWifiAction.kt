/*
 * Asks the headband to switch to the target Wi-Fi a fixed number of times, starting each attempt
 * from the previous one's callback, and reports once at the end. The try counter and switched flag
 * are Ref holders passed in by the caller, so every call sees the same values, and one true result
 * makes the whole run a success.
 */
package tech.velvivan.focusnow2.bridge

import kotlin.jvm.internal.Ref
import tech.velvivan.fusi.sdk.OnWifiSwitchListener
import tech.velvivan.fusi.sdk.Wifi

internal class SwitchWifiAction(
        private val activity: BridgeBuilderBuildActivity,
        private val tryTimes: Ref.IntRef,
        private val target: Wifi,
        private val pwd: String,
        private val isSwitched: Ref.BooleanRef,
        private val maxTryTimes: Int,
        private val onSuccess: () -> Unit,
        private val onFailed: () -> Unit
): () -> Unit {
    override fun invoke() {
        // The counter rises before the request, so the callback's check sees this attempt's
        // number.
        tryTimes.element++
        activity.run {
            headband!!.switchWifi(target, pwd, object : OnWifiSwitchListener {
                override fun onWifiSwitch(result: Boolean) {
                    if (result) {
                        isSwitched.element = true
                    }
                    // Only equality ends the loop, so tryTimes must start below maxTryTimes. For example,
                    // with maxTryTimes 3 and results false, true, false, onSuccess runs after the
                    // third attempt.
                    if (tryTimes.element == maxTryTimes) {
                        if (isSwitched.element) {
                            onSuccess()
                        } else {
                            onFailed()
                        }
                    } else {
                        this@SwitchWifiAction()
                    }
                }
            })
        }
    }
}
