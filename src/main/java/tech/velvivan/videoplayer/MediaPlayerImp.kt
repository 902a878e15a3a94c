/*
 * Wraps an Android MediaPlayer behind IPlayer, keeping its own state in playerState and reporting
 * events through RxJava subjects. setDataSource starts an async prepare, and the prepared listener
 * calls internalStart. internalStart begins playback only when playWhenReady and canPlay both
 * hold, so a start needs the flag plus a surface or the noVideo mode. The MediaPlayer listeners
 * feed the buffering, completion, error and ready subjects, while every state assignment also
 * emits on playStateChangePublisher.
 */
package tech.velvivan.videoplayer

import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.view.Surface

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import tech.velvivan.videoplayer.util.Logger

class MediaPlayerImp(noVideo: Boolean = false) : IPlayer {
    private var playerState = IPlayer.STATE_IDLE
        /**
         * Every assignment emits 0, even when the value does not change, so subscribers must read
         * state to learn the new value.
         */
        private set(value) {
            field = value
            playStateChangePublisher.onNext(0)
        }
    private val compositeDisposable = CompositeDisposable()
    private val mediaPlayer = MediaPlayer()
    /**
     * This starts true only for noVideo, so an audio-only player can start without a surface;
     * setVideoSurface and release overwrite it.
     */
    private var canPlay = noVideo
    private val playStateChangePublisher = PublishSubject.create<Int>()
    private val bufferingPublisher = PublishSubject.create<Boolean>()
    private val completePublisher = PublishSubject.create<Int>()
    private val errorPublisher = PublishSubject.create<Throwable>()
    private val readyPublisher = PublishSubject.create<Int>()

    override val state: Int
        get() = playerState;

    override val videoWidth: Int
        get() = mediaPlayer.videoWidth

    override val videoHeight: Int
        get() = mediaPlayer.videoHeight

    override val duration: Long
        get() = mediaPlayer.duration.toLong()

    override var playWhenReady: Boolean = false
        set(value) {
            field = value
            if (field) {
                // internalStart acts only in PREPARED, PAUSED or PLAYBACKCOMPLETED, so setting
                // true while preparing just waits for the prepared listener.
                internalStart()
            } else {
                // Pausing applies only from STATE_STARTED; in any other state, clearing the flag only
                // stops later automatic starts.
                if (playerState == IPlayer.STATE_STARTED) {
                    mediaPlayer.pause()
                    playerState = IPlayer.STATE_PAUSED
                }
            }
        }

    override var isLooping: Boolean
        get() = mediaPlayer.isLooping
        set(value) {
            mediaPlayer.isLooping = value
        }

    init {
        mediaPlayer.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                    bufferingPublisher.onNext(true)
                }
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                    bufferingPublisher.onNext(false)
                }
            }
            // Returning false marks the info event as not handled.
            false
        }
        // Prepared moves to STATE_PREPARED and starts at once if playWhenReady and a surface allow it.
        mediaPlayer.setOnPreparedListener {
            playerState = IPlayer.STATE_PREPARED
            internalStart()
            // This runs after internalStart, so ready subscribers may already find state at
            // STATE_STARTED.
            readyPublisher.onNext(0)
        }
        mediaPlayer.setOnCompletionListener {
            playerState = IPlayer.STATE_PLAYBACKCOMPLETED
            completePublisher.onNext(0)
        }
        mediaPlayer.setOnErrorListener { mp, what, extra ->
            errorPublisher.onNext(MediaPlayerException(what))
            // Returning false lets MediaPlayer also call the completion listener, so an error
            // still ends in STATE_PLAYBACKCOMPLETED.
            false
        }
        // Also finishes the restart begun from STATE_PLAYBACKCOMPLETED: playback resumes only if playWhenReady is
        // still set.
        mediaPlayer.setOnSeekCompleteListener {
            // Any seek completion, including one from seekTo, forces STARTED or PAUSED from
            // playWhenReady; after completion with playWhenReady true, seekTo(0) finishes here,
            // start runs and the state becomes STARTED.
            playerState = if (playWhenReady) {
                if (!mediaPlayer.isPlaying) {
                    mediaPlayer.start()
                }
                IPlayer.STATE_STARTED
            } else {
                IPlayer.STATE_PAUSED
            }
        }
    }

    override fun setDataSource(uri: Uri) {
        // A source is accepted only from STATE_IDLE; any later call just moves to STATE_ERROR and keeps
        // the old source.
        if (playerState == IPlayer.STATE_IDLE) {
            mediaPlayer.setDataSource(PlayerInject.appContext, uri)
            // INITIALIZED is replaced at once by PREPARING, so each accepted call emits two state
            // changes.
            playerState = IPlayer.STATE_INITIALIZED
            mediaPlayer.prepareAsync()
            playerState = IPlayer.STATE_PREPARING
        } else {
            playerState = IPlayer.STATE_ERROR
        }
    }

    override fun setVideoSurface(surface: Surface?) {
        // A null surface blocks later starts but does not pause playback already running.
        canPlay = surface != null
        mediaPlayer.setSurface(surface)
        internalStart()
    }

    override fun isPlaying(): Boolean {
        return mediaPlayer.isPlaying
    }

    override fun seekTo(position: Long) {
        // The position is cut to Int milliseconds, and playerState is left unchanged until the
        // seek-complete listener runs.
        mediaPlayer.seekTo(position.toInt());
    }

    override fun getCurrentPosition(): Long {
        return mediaPlayer.currentPosition.toLong()
    }

    override fun getBufferedPosition(): Long {
        return 0
    }

    override fun release() {
        // canPlay is cleared first so any later internalStart does nothing, and STATE_RELEASE is
        // published before the native player is released.
        canPlay = false
        playerState = IPlayer.STATE_RELEASE
        mediaPlayer.release()
    }

    override fun onBuffering(): Observable<Boolean> {
        // Each subscription's disposable is collected in compositeDisposable; the subject is hot,
        // so subscribers receive only events emitted after they subscribe.
        return bufferingPublisher.doOnSubscribe { d -> compositeDisposable.add(d) }
    }

    override fun onComplete(): Observable<Int> {
        return completePublisher.doOnSubscribe { d -> compositeDisposable.add(d) }
    }

    override fun onError(): Observable<Throwable> {
        return errorPublisher.doOnSubscribe { d -> compositeDisposable.add(d) }
    }

    override fun onReady(): Observable<Int> {
        return readyPublisher.doOnSubscribe { d -> compositeDisposable.add(d) }
    }

    override fun onPlayStateChange(): Observable<Int> {
        return playStateChangePublisher.doOnSubscribe { d -> compositeDisposable.add(d) }
    }

    override fun setSpeed(speed: Float): Float {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // playbackParams hands out a copy, so the changed copy is set back.
            mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(speed)
            // Returns the speed read back from the player; below API 23 the speed is untouched and
            // 1.0 is reported.
            mediaPlayer.playbackParams.speed
        } else {
            1.0f;
        }
    }

    override fun setVolume(volume: Float) {
        mediaPlayer.setVolume(volume, volume)
    }

    override fun setScaleMode(mode: Int) {
        // The mode goes straight to setVideoScalingMode, so it must be one of MediaPlayer's
        // VIDEO_SCALING_MODE constants.
        mediaPlayer.setVideoScalingMode(mode)
    }

    private fun internalStart() {
        Logger.log("media player internal start playWhenReady ${playWhenReady} canPlay $canPlay")
        if (playWhenReady && canPlay) {
            // Every other state, such as PREPARING, STARTED, SEEKING or RELEASE, is ignored here.
            when (playerState) {
                IPlayer.STATE_PREPARED, IPlayer.STATE_PAUSED -> {
                    mediaPlayer.start();
                    playerState = IPlayer.STATE_STARTED
                }
                // A completed clip restarts by seeking to 0; STATE_SEEKING holds until the seek
                // completes.
                IPlayer.STATE_PLAYBACKCOMPLETED -> {
                    playerState = IPlayer.STATE_SEEKING
                    mediaPlayer.seekTo(0)
                }
            }
        }
    }

    /**
     * code carries the what value from the error listener, and the message defaults to empty.
     */
    class MediaPlayerException(val code: Int, msg: String = "") : Exception(msg)
}
