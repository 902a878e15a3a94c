package tech.velvivan.focusnow2.bridge

import android.view.MotionEvent
import android.view.View

// Consumes every touch so the view cannot be interacted with.
internal object BuildTouchBlocker : View.OnTouchListener {
    /**
     * Returning true marks the event handled, so the view never processes it.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }
}
