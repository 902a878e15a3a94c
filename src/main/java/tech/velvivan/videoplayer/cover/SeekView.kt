/*
 * A seek bar with current-time and duration labels that follows and controls a player's position
 * on a 0 to 100 scale. onFetchPlayer stores the player. A ready event then fills both labels, and
 * play-state changes start or stop a polling loop that moves the bar. Dragging suspends the
 * polling updates, and releasing the thumb seeks the player to the chosen percentage. enableSeek
 * can block touch input, and detaching from the window stops the polling.
 */
package tech.velvivan.videoplayer.cover

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView

import com.velvivan.videoplayer.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import tech.velvivan.videoplayer.IPlayer
import tech.velvivan.videoplayer.IVideoCover
import tech.velvivan.videoplayer.util.timeStr

open class SeekView@JvmOverloads constructor(context: Context, attrs: AttributeSet?=null,
                                        defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), IVideoCover {
    /**
     * The bar listeners read this, so they rely on onFetchPlayer having run first.
     */
    private lateinit var player:IPlayer
    private var seeking=false
    /**
     * This keeps repeated playing events from restarting an interval that is already running.
     */
    private var updatingProgress=false

    private var canSeek=true

    init {
        initView()
    }

    private fun initView(){
        LayoutInflater.from(context).inflate(getLayout(),this)
        val typedValue=TypedValue()
        // The theme's accent colour is resolved so the thumb is tinted to match it.
        context.theme.resolveAttribute(android.R.attr.colorAccent,typedValue,true)
        val colorAccent=typedValue.data

        findViewById<SeekBar>(R.id.seek_bar).thumb.setColorFilter(colorAccent,PorterDuff.Mode.SRC_ATOP)

        findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The progress is a percentage, so progress 25 with a 200000 ms duration shows
                // 50000 ms. This also runs for progress changes made in code.
                setCurrentTime(seekBar.progress*player.duration/100)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                //来自用户的操作
                seeking=true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seeking=false
                // The player seeks to the percentage at release; for example, 50 with a 60000 ms
                // duration seeks to 30000 ms.
                player.seekTo(seekBar.progress*player.duration/100)
            }

        })

        // Returning true consumes the touch, so the bar ignores the user while canSeek is false.
        findViewById<SeekBar>(R.id.seek_bar).setOnTouchListener{ _, _ ->!canSeek }
    }

    /**
     * An overriding layout must still contain the seek_bar, tv_time and tv_duration ids looked up
     * here.
     */
    open fun getLayout():Int = R.layout.seek_layout

    fun enableSeek(canSeek:Boolean){
        this.canSeek=canSeek
    }

    override fun onFetchPlayer(player: IPlayer) {
        this.player=player
        player.onReady().subscribe {
            //更新时间
            setCurrentTime(player.getCurrentPosition())
            setDurationTime(player.duration)
        }
        player.onPlayStateChange().subscribe {
            if(player.isPlaying()){
                if(!updatingProgress){
                    updateProgress()
                }
            }else{
                stopUpdateProgress()
            }
        }
    }

    private fun setCurrentTime(time:Long){
        val tv=findViewById<TextView>(R.id.tv_time)
        tv.text= time.timeStr()
    }

    private fun setDurationTime(time:Long){
        val tv=findViewById<TextView>(R.id.tv_duration)
        tv.text= time.timeStr()
    }

    /**
     * clear disposes the current interval but leaves the container reusable for the next start.
     */
    private val updateDisposable= CompositeDisposable()
    private fun stopUpdateProgress(){
        updateDisposable.clear()
        updatingProgress=false
    }
    private fun updateProgress(){
        // Clearing first leaves at most one interval alive.
        updateDisposable.clear()
        updatingProgress=true

        // Polls every 40 ms on the main thread. Updates are skipped during a drag or when
        // the player is seeking.
        updateDisposable.add(Observable.interval(40L,TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe{
            //检查当前的播放进度
            if(!seeking&&player.state!=IPlayer.STATE_SEEKING){
                // The position is rounded to a percentage; for example, 12345 ms of 60000 ms gives
                // round(20.575), which is 21.
                findViewById<SeekBar>(R.id.seek_bar).progress=
                        Math.round((player.getCurrentPosition())*100f/player.duration)
                setCurrentTime(player.getCurrentPosition())
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Disposing here stops the interval from updating a view that is no longer attached.
        stopUpdateProgress()
    }

}
