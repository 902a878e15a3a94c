/*
 * Declares a playback backend that views drive through properties and methods and observe through
 * RxJava Observables, reporting playback state as the Int codes in the companion.
 */
package tech.velvivan.videoplayer

import android.net.Uri
import android.view.Surface
import io.reactivex.Observable

interface IPlayer {

    var playWhenReady: Boolean

    var isLooping: Boolean

    fun isPlaying(): Boolean

    val duration: Long

    fun setDataSource(uri: Uri)

    fun setVideoSurface(surface: Surface?)

    fun setScaleMode(mode: Int)

    fun setSpeed(speed: Float): Float

    fun setVolume(volume: Float)

    fun seekTo(position: Long)

    fun getCurrentPosition(): Long

    fun getBufferedPosition(): Long

    fun release()

    /**
     * Holds one of the STATE_* codes below.
     */
    val state: Int

    val videoWidth: Int

    val videoHeight: Int

    fun onComplete(): Observable<Int>

    fun onPlayStateChange(): Observable<Int>

    fun onBuffering(): Observable<Boolean>

    fun onReady(): Observable<Int>

    fun onError(): Observable<Throwable>

    /**
     * The state codes are not in declaration order: STATE_RELEASE is 9 and STATE_SEEKING is 10, so
     * compare them by constant, not by size.
     */
    companion object {

        // ExoPlayerImp.setScaleMode passes these values to ExoPlayer unchanged.
        const val VIDEO_SCALING_MODE_SCALE_TO_FIT = 1
        const val VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2

        const val STATE_ERROR = 8
        const val STATE_IDLE = 0
        const val STATE_INITIALIZED = 1
        const val STATE_PREPARING = 2
        const val STATE_PREPARED = 3
        const val STATE_STARTED = 4
        const val STATE_PAUSED = 5
        const val STATE_STOPPED = 6
        const val STATE_PLAYBACKCOMPLETED = 7
        const val STATE_SEEKING = 10
        const val STATE_RELEASE = 9
    }

}
