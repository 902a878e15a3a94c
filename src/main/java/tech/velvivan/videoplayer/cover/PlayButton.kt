/*
 * An image button that shows a pause icon while the player is playing and a play icon otherwise,
 * and toggles playback when clicked. Before any player is fetched, attaching to a window shows the
 * play icon. After onFetchPlayer, each play-state change refreshes the icon and buffering hides
 * the button. Subclasses can swap the icons by overriding the two resource getters.
 */
package tech.velvivan.videoplayer.cover

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import com.velvivan.videoplayer.R

import tech.velvivan.videoplayer.IPlayer
import tech.velvivan.videoplayer.IVideoCover

open class PlayButton@JvmOverloads constructor(context: Context, attrs: AttributeSet?=null, defStyleAttr: Int=0):
        ImageView(context,attrs,defStyleAttr),IVideoCover{

    private lateinit var player:IPlayer

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reading the lateinit player before it is set would throw, so this check guards it; once
        // a player exists, updateState owns the icon.
        if(!::player.isInitialized){//还没获取到
            setImageResource(getPlayResource())
        }
    }

    override fun onFetchPlayer(player: IPlayer) {
        this.player=player
        updateState()
        player.onPlayStateChange().subscribe {
            updateState()
        }
        this.setOnClickListener {
            // This requests the opposite of the current state: if the player is playing,
            // playWhenReady becomes false, which pauses it.
            player.playWhenReady = !player.isPlaying()
        }
        player.onBuffering().subscribe {
            visibility=if(it) View.GONE else View.VISIBLE
        }
    }


    private fun updateState(){
        if(player.isPlaying()){
            setImageResource(getPauseResource())
        }else{
            setImageResource(getPlayResource())
        }
    }

    open fun getPlayResource():Int{
        return R.drawable.btn_play
    }

    open fun getPauseResource():Int{
        return R.drawable.btn_pause
    }

    
}
