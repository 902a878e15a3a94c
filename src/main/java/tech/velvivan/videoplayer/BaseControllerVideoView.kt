/*
 * Stacks a VideoView2 under a full-size ControllerView overlay that starts hidden. A tap shows the
 * overlay, and while autoHide is true the overlay hides itself 3 s after the last touch. The
 * player is shared: it is taken from videoView and handed to controllerView.
 */
package tech.velvivan.videoplayer

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import tech.velvivan.videoplayer.util.addMatchView
import tech.velvivan.videoplayer.util.matchParams

open class BaseControllerVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Taken from videoView on first access, which happens in init when controllerView is built.
     * The current playWhenReady is copied onto it at that point.
     */
    val player by lazy {
        videoView.player.apply {
            playWhenReady = this@BaseControllerVideoView.playWhenReady
        }
    }

    /**
     * Setting this creates the player if needed and pushes the value to it, so both stay in step.
     */
    open var playWhenReady = true
        set(value) {
            field = value
            player.playWhenReady = value
        }

    val controllerView: ControllerView by lazy {
        ControllerView(context).apply {
            player = this@BaseControllerVideoView.player
        }
    }

    val videoView by lazy { VideoView2(context) }

    private val hideRunnable = Runnable {
        controllerView.visibility = GONE
    }

    /**
     * Only real changes act. Turning it on starts the 3 s hide countdown. Turning it off cancels a
     * pending hide and keeps the controller visible.
     */
    protected open var autoHide = true
        set(value) {
            if (field != value) {
                field = value

                if (value) {
                    delayHide()
                } else {
                    removeCallbacks(hideRunnable)
                    controllerView.visibility = VISIBLE
                }
            }
        }

    init {
        // video player
        addView(videoView, FrameLayout.LayoutParams(matchParams()).apply { gravity = Gravity.CENTER })

        // controller
        addMatchView(controllerView)
        // Starts hidden; the click listener below shows it.
        controllerView.visibility = GONE

        // When the overlay is shown, a tap hides it at once, but only if autoHide is true. When it
        // is hidden, a tap shows it and starts the countdown.
        setOnClickListener {
            if (controllerView.visibility == VISIBLE) {
                if (autoHide) {
                    removeCallbacks(hideRunnable)
                    controllerView.visibility = GONE
                }
            } else {
                showControllerView()
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Zero-size passes are skipped; otherwise videoView is set to fill this view.
        if (w > 0 && h > 0) {
            videoView.layoutParams.width = LayoutParams.MATCH_PARENT
            videoView.layoutParams.height = LayoutParams.MATCH_PARENT
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any touch while the controller is visible restarts the 3 s timer, so active use keeps it
        // shown. The event is still dispatched normally.
        if (controllerView.visibility == VISIBLE && autoHide) {
            delayHide()
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * show controllerView
     */
    private fun showControllerView() {
        delayHide()
        controllerView.visibility = VISIBLE
    }

    /**
     * delay 3s to hide
     */
    private fun delayHide() {
        // Removing first keeps at most one pending hide, so repeated calls push the deadline back
        // instead of stacking.
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, 3000L)
    }

    fun release() {
        player.release()
    }
}
