package tech.velvivan.focusnow2.bridge

import kotlin.jvm.internal.Ref
import tech.velvivan.fusi.sdk.OnWifiSwitchListener
import tech.velvivan.fusi.sdk.Wifi

/**
 * Runs switchWifi repeatedly, one attempt after the previous result arrives. The whole run
 * succeeds if any attempt returned true.
 */
internal class SwitchWifiAction(
        private val activity: BridgeBuilderBuildActivity,
        private val time: Ref.IntRef,
        private val target: Wifi,
        private val pwd: String,
        private val flag: Ref.BooleanRef,
        private val tryTime: Int,
        private val onSuccess: () -> Unit,
        private val onFailed: () -> Unit
): () -> Unit {
    override fun invoke() {
        time.element++
        activity.run {
            headband!!.switchWifi(target, pwd, object : OnWifiSwitchListener {
                override fun onWifiSwitch(result: Boolean) {
                    if (result) {
                        flag.element = true
                    }
                    // Only equality ends the loop, so time must start below tryTime. For example,
                    // with tryTime 3 and results false, true, false, onSuccess runs after the
                    // third attempt.
                    if (time.element == tryTime) {
                        if (flag.element) {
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
