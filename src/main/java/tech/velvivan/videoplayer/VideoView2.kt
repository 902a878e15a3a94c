/*
 * Shows a player's video on a TextureView without adjusting the view to the video's proportions.
 * The player comes lazily from the parent's factory or DefaultPlayerFactory. Its ready signal only
 * sets playerReady, which gates the seek that follows a new surface on API 22 and below. Each time
 * the surface texture becomes available, setVideoSurface wraps it in a new Surface and passes it
 * to the player, while size changes are ignored.
 */
package tech.velvivan.videoplayer

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Build
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import tech.velvivan.videoplayer.util.Logger

class VideoView2 @JvmOverloads constructor(context: Context,
                                          attrs: AttributeSet? = null,
                                          defStyleAttr: Int = 0)
    : TextureView(context, attrs, defStyleAttr) {

    /**
     * Built on first access, which setVideoSurface makes when the first surface texture becomes
     * available if nothing read it earlier.
     */
    val player by lazy {
        val player = parent.let {
            if (it is IPlayerFactory) {
                it.create()
            } else {
                DefaultPlayerFactory.create()
            }
        }

        player.onReady().subscribe {
            Logger.log("on ready")
            playerReady = true
        }

        player
    }

    private lateinit var mSurface: Surface

    private var playerReady = false

    private val compositeDisposable = CompositeDisposable()

    init {
        init()
    }

    private fun init() {
        surfaceTextureListener = object : SurfaceTextureListener {

            // Left empty: the attached surface stays in place and no resizing is done here.
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {}

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                player.playWhenReady = false
                // True lets the view release the texture; a new one comes when it is available again.
                return true
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                setVideoSurface(surface)
                // On API 22 and below, seek back to the start shortly after the surface becomes available
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && playerReady) {
                    // Held in compositeDisposable so release cancels a seek that has not fired;
                    // the seek runs on the main thread.
                    compositeDisposable.add(Observable.timer(100, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { player.seekTo(0L) })
                }
            }
        }
    }

    /**
     * Unlike VideoView.trySetVideoSurface there is no size check, so any available texture is
     * attached at once.
     */
    internal fun setVideoSurface(surface: SurfaceTexture) {
        Logger.log("try set video surface")
        // The Surface it replaces is released once the player has the new one.
        val oldSurface = if (::mSurface.isInitialized) mSurface else null
        mSurface = Surface(surface)
        player.setVideoSurface(mSurface)
        oldSurface?.release()
    }

    fun release() {
        // Cancels pending seek timers before the player is released.
        compositeDisposable.clear()
        player.release()
        if (::mSurface.isInitialized) {
            mSurface.release()
        }
    }

}
