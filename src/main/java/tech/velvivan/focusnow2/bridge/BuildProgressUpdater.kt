/*
 * Feeds each frame of a float animation into the building progress ring, dividing the animated
 * value by one hundred.
 */
package tech.velvivan.focusnow2.bridge

import android.animation.ValueAnimator
import tech.velvivan.focusnow2.widget.CircleProgressBar
import tech.velvivan.headbanddemo.R

internal class BuildProgressUpdater(private val listener: BuildStopListener) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val progressBar = listener.activity.findViewById<CircleProgressBar>(R.id.pb_building)
        // An animated value of 50 becomes 0.5. The success path in HeadbandFoundListener sets 1f
        // directly.
        progressBar.progress = (animation.animatedValue as Float) / 100
    }
}
