/*
 * Adapts an ExoPlayer instance to IPlayer. One listener added in init turns ExoPlayer callbacks
 * into an IPlayer state code and into hot PublishSubject events for state change, buffering,
 * ready, completion and error. setDataSource builds an HLS or progressive source and keeps it, so
 * the playWhenReady setter can prepare the player again from idle. init uses the lazy player at
 * once, so PlayerInject.appContext must be usable at construction.
 */
package tech.velvivan.videoplayer

import android.net.Uri
import android.view.Surface
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class ExoPlayerImp : IPlayer {

    /**
     * Holds the disposable of each subscription made through the on* methods, so release can drop
     * them together.
     */
    private val compositeDisposable = CompositeDisposable()
    private val exoPlayer: SimpleExoPlayer by lazy {
        ExoPlayerFactory.newSimpleInstance(PlayerInject.appContext, DefaultTrackSelector())
    }
    /**
     * Emits 0 on every state callback and on every error; subscribers read state for the actual
     * code.
     */
    private val playStateChangePublisher = PublishSubject.create<Int>()

    private val bufferingPublisher = PublishSubject.create<Boolean>()
    private val completePublisher = PublishSubject.create<Int>()
    private val errorPublisher = PublishSubject.create<Throwable>()
    private val readyPublisher = PublishSubject.create<Int>()

    /**
     * Stays 0 until a READY callback that is not also a play/pause change records the player's
     * duration.
     */
    private var internalDuration: Long = 0
    private var playerState: Int = IPlayer.STATE_IDLE

    private lateinit var mediaSource: MediaSource

    init {
        exoPlayer.addListener(object : Player.DefaultEventListener() {
            // Last playWhenReady seen. A callback that changes it only updates this value and
            // skips the ready, buffering and completion events below.
            private var playReady: Boolean = false
            override fun onPlayerStateChanged(playWhenReady: Boolean,
                                              playbackState: Int) {
                // The IPlayer state follows every callback; the idle that follows an error keeps
                // STATE_ERROR.
                playerState = when (playbackState) {
                    Player.STATE_BUFFERING -> IPlayer.STATE_PREPARING
                    Player.STATE_READY -> if (playWhenReady) IPlayer.STATE_STARTED else IPlayer.STATE_PAUSED
                    Player.STATE_ENDED -> IPlayer.STATE_PLAYBACKCOMPLETED
                    else -> if (playerState == IPlayer.STATE_ERROR) playerState else IPlayer.STATE_IDLE
                }
                playStateChangePublisher.onNext(0)
                when {
                    // Example: playReady starts false. A first callback with playWhenReady true
                    // and STATE_BUFFERING flips it to true and emits no buffering event. A later
                    // BUFFERING or READY callback with playWhenReady still true does emit.
                    playReady != playWhenReady -> {
                        playReady = playWhenReady
                    }
                    else -> when (playbackState) {
                        // Ready also ends buffering, so false goes out on bufferingPublisher
                        // before the ready event.
                        Player.STATE_READY -> {
                            internalDuration = exoPlayer.duration
                            bufferingPublisher.onNext(false)
                            readyPublisher.onNext(0)
                        }
                        Player.STATE_BUFFERING -> {
                            bufferingPublisher.onNext(true)
                        }
                        Player.STATE_ENDED -> {
                            completePublisher.onNext(0)
                        }
                    }
                }
            }

            // The state is set before the notification, so state subscribers see STATE_ERROR while
            // the error itself goes out separately.
            override fun onPlayerError(error: ExoPlaybackException) {
                playerState = IPlayer.STATE_ERROR
                playStateChangePublisher.onNext(0)
                errorPublisher.onNext(error)
            }

        })
    }

    override val duration: Long
        get() = internalDuration

    override var playWhenReady: Boolean
        get() = exoPlayer.playWhenReady
        set(value) {
            exoPlayer.playWhenReady = value
            // A player left idle, for example after an error, is prepared again with the last
            // source. Before setDataSource there is nothing to prepare.
            if (exoPlayer.playbackState == Player.STATE_IDLE && ::mediaSource.isInitialized) {
                exoPlayer.prepare(mediaSource)
            }
            // Asking to play after playback has ended restarts from position 0.
            if (value && exoPlayer.playbackState == Player.STATE_ENDED) {
                seekTo(0)
            }
        }

    override var isLooping: Boolean
        get() = exoPlayer.repeatMode == Player.REPEAT_MODE_ALL
        set(value) {
            exoPlayer.repeatMode = if (value) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        }
    override val state: Int
        get() = playerState

    /**
     * The source is built before it is stored, so an unsupported type throws and leaves the
     * previous source in place, with no prepare call.
     */
    override fun setDataSource(uri: Uri) {
        mediaSource = buildMediaSource(uri)
        exoPlayer.prepare(mediaSource)
    }


    override val videoWidth: Int
        get() = exoPlayer.videoFormat?.width ?: 0

    override val videoHeight: Int
        get() = exoPlayer.videoFormat?.height ?: 0

    /**
     * With a blank overrideExtension, the type comes from the URI's last path segment, otherwise
     * from "." plus the extension. Example: index.m3u8 gives TYPE_HLS and clip.mp4 gives
     * TYPE_OTHER, while a DASH or SmoothStreaming type throws.
     */
    private fun buildMediaSource(uri: Uri, overrideExtension: String = ""): MediaSource {
        val type = Util.inferContentType(if (overrideExtension.isBlank()) uri.lastPathSegment else ".$overrideExtension")
        val dataSourceFactory = DefaultDataSourceFactory(
                PlayerInject.appContext, Util.getUserAgent(PlayerInject.appContext, PlayerInject.appContext.packageName))
        return when (type) {
            C.TYPE_HLS -> HlsMediaSource.Factory(DefaultHlsDataSourceFactory(dataSourceFactory))
                    .createMediaSource(uri)
            C.TYPE_OTHER -> ExtractorMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri)
            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    override fun setVideoSurface(surface: Surface?) {
        exoPlayer.setVideoSurface(surface)
    }

    override fun isPlaying(): Boolean {
        return when {
            exoPlayer.playWhenReady && exoPlayer.playbackState == Player.STATE_READY -> true
            else -> false
        }
    }

    override fun seekTo(position: Long) {
        exoPlayer.seekTo(position)
    }

    override fun getCurrentPosition(): Long {
        return exoPlayer.currentPosition
    }

    override fun getBufferedPosition(): Long {
        return exoPlayer.bufferedPosition
    }

    /**
     * Disposes every subscription taken through the on* methods after the player is released.
     */
    override fun release() {
        exoPlayer.release()
        playerState = IPlayer.STATE_RELEASE
        compositeDisposable.clear()
    }

    /**
     * The mode reaches ExoPlayer unchanged, and IPlayer's scaling constants 1 and 2 are passed as
     * they are.
     */
    override fun setScaleMode(mode: Int) {
        exoPlayer.videoScalingMode = mode
    }

    /**
     * The subject is hot, so a subscriber gets only later events; its disposable is kept until
     * release.
     */
    override fun onComplete(): Observable<Int> {
        return completePublisher.doOnSubscribe { compositeDisposable.add(it) }
    }

    override fun onReady(): Observable<Int> {
        return readyPublisher.doOnSubscribe { compositeDisposable.add(it) }
    }

    override fun onBuffering(): Observable<Boolean> {
        return bufferingPublisher.doOnSubscribe { compositeDisposable.add(it) }
    }

    override fun onError(): Observable<Throwable> {
        return errorPublisher.doOnSubscribe { compositeDisposable.add(it) }
    }

    /**
     * Returns the speed the player reports after the change, not the requested value.
     */
    override fun setSpeed(speed: Float): Float {
        exoPlayer.playbackParameters = PlaybackParameters(speed)
        return exoPlayer.playbackParameters.speed
    }

    override fun setVolume(volume: Float) {
        exoPlayer.volume = volume
    }

    override fun onPlayStateChange(): Observable<Int> {
        return playStateChangePublisher.doOnSubscribe { compositeDisposable.add(it) }
    }

}
