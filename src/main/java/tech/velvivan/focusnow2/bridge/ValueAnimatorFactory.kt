/*
 * Each invocation creates a new float animator running from 0 to 100.
 */
package tech.velvivan.focusnow2.bridge

import android.animation.ValueAnimator

internal object ValueAnimatorFactory: () -> ValueAnimator {
    override fun invoke(): ValueAnimator = ValueAnimator.ofFloat(0f, 100f)
}
