/*
 * When a preceding view animation stops, starts a one-minute linear progress animation, arms a
 * failure timeout of the same length on the activity's handler, and begins the headband search.
 */
package tech.velvivan.focusnow2.bridge

import android.view.animation.LinearInterpolator
import com.github.florent37.viewanimator.AnimationListener

internal class BuildStopListener(val activity: BridgeBuilderBuildActivity) : AnimationListener.Stop {
    override fun onStop() {
        activity.valueAnimator.interpolator = LinearInterpolator()
        activity.valueAnimator.duration = 60000L
        activity.valueAnimator.addUpdateListener(BuildProgressUpdater(this))
        // The timeout reuses the animator's duration so both end together. Clearing the handler's
        // callbacks, as a successful match does, cancels it.
        activity.handler.postDelayed(BuildTimeout(this), activity.valueAnimator.duration)
        activity.valueAnimator.start()
        activity.searchHeadband()
    }
}
