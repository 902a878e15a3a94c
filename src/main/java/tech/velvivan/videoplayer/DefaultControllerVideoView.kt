/*
 * Fills the base controller overlay with default controls: a translucent dimming layer, a
 * back/title bar at the top, a centred play button, a seek bar at the bottom and a loading view.
 * Children are drawn in the order they are added, so later ones draw above earlier ones. The
 * public setters forward to these covers. The class also acts as an IPlayerFactory that returns
 * ExoPlayerImp.
 */
package tech.velvivan.videoplayer

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import tech.velvivan.videoplayer.cover.BackView
import tech.velvivan.videoplayer.cover.LoadingView
import tech.velvivan.videoplayer.cover.PlayButton
import tech.velvivan.videoplayer.cover.SeekView
import tech.velvivan.videoplayer.util.commonParams
import tech.velvivan.videoplayer.util.dp2px
import tech.velvivan.videoplayer.util.setVisible

open class DefaultControllerVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseControllerVideoView(context, attrs, defStyleAttr), IPlayerFactory {

    private val backView = BackView(context = context)

    private val playButton = PlayButton(context = context)

    private val seekView = SeekView(context = context)

    private val loadingView = LoadingView(context = context)

    /**
     * Runs after the base init, so controllerView already exists and has its player. Adding
     * children here passes that player to any IVideoCover child.
     */
    init {
        // init controller
        controllerView.addView(
            View(context).apply { setBackgroundColor(0x7F000000) },
            FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
        controllerView.addView(backView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            // Margins are given in dp and converted to pixels for this device.
            leftMargin = context.dp2px(15f)
            topMargin = context.dp2px(29f)
        })
        controllerView.addView(playButton, FrameLayout.LayoutParams(commonParams()).apply {
            gravity = Gravity.CENTER
        })
        controllerView.addView(seekView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
            rightMargin = context.dp2px(34f)
            bottomMargin = context.dp2px(12f)
        })
        // Hands loadingView the player explicitly before adding it last, so it draws over the
        // other controls.
        loadingView.onFetchPlayer(controllerView.player)
        controllerView.addView(loadingView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Each call builds a new ExoPlayerImp; nothing is cached.
     */
    override fun create(): IPlayer {
        return ExoPlayerImp()
    }

    fun setBackViewVisible(visible: Boolean) {
        backView.setVisible(visible)
    }

    fun enableSeek(canSeek: Boolean) {
        seekView.enableSeek(canSeek)
    }

    fun setTitle(title: String) {
        backView.setTitle(title)
    }
}
