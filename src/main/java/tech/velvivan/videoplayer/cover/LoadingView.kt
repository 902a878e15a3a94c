/*
 * A buffering indicator that is hidden once inflated. After a player is handed in, it shows itself
 * while the player reports buffering and hides when buffering ends or any error is emitted.
 */
package tech.velvivan.videoplayer.cover

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.velvivan.videoplayer.R

import tech.velvivan.commonlib.visible
import tech.velvivan.videoplayer.IPlayer
import tech.velvivan.videoplayer.IVideoCover

class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null,
                                            defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), IVideoCover {


    init {
        LayoutInflater.from(context).inflate(R.layout.layout_loading, this)
        // It starts hidden so nothing shows before the player's first buffering signal.
        visible = false
    }

    override fun onFetchPlayer(player: IPlayer) {
        player.onBuffering().subscribe {
            visibility = if (it) View.VISIBLE else View.GONE
        }

        // An error hides the indicator even if no buffering-ended event ever arrives.
        player.onError().subscribe {
            visibility = View.GONE
        }
    }

}
