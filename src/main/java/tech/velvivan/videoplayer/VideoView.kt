/*
 * Shows a player's video on a TextureView and reshapes the view so its proportions match the video
 * before the video surface is attached. The player is built lazily from the parent's factory. Its
 * ready signal triggers checkSize, which computes a target size, stores it in fixWidth and
 * fixHeight, and applies it as layout params on the next pre-draw. The resulting onSizeChanged, or
 * a surface texture becoming available or resized, calls trySetVideoSurface. That hands the player
 * a new Surface only when the view's actual size equals the stored target.
 */
package tech.velvivan.videoplayer

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Build
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.ViewTreeObserver
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import tech.velvivan.videoplayer.util.Logger

class VideoView @JvmOverloads constructor(context: Context,
                                          attrs: AttributeSet? = null,
                                          defStyleAttr: Int = 0)
    : TextureView(context, attrs, defStyleAttr) {

    /**
     * Created on first access; a parent implementing IPlayerFactory supplies the player, otherwise
     * DefaultPlayerFactory does. The ready subscription sets playerReady and retries the resize,
     * since checkSize does nothing until playerReady is true.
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
            checkSize()
        }

        player
    }

    private lateinit var mSurface: Surface

    /**
     * Target view size for the current video; both zero means no target has been computed yet.
     */
    private var fixHeight = 0
    private var fixWidth = 0
    private var playerReady = false

    private val compositeDisposable = CompositeDisposable()

    init {
        init()
    }

    private fun init() {
        surfaceTextureListener = object : SurfaceTextureListener {

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                trySetVideoSurface(surface)
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {}

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                player.playWhenReady = false
                // True lets the view release the texture; a new one comes when it is available again.
                return true
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                trySetVideoSurface(surface)
                // On API 22 and below, seek back to the start shortly after the surface becomes available
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && playerReady) {
                    // The timer is kept in compositeDisposable so release cancels a seek still
                    // pending; the seek itself runs on the main thread.
                    compositeDisposable.add(Observable.timer(100, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { player.seekTo(0L) })
                }
            }
        }
    }

    // Resizes the view to the video's aspect ratio before attaching the surface
    internal fun checkSize() {
        // Skips when a target is already recorded, when the view or the video has no size yet, or
        // before the player is ready; onSizeChanged clears the target so a later size change leads
        // to a recomputation.
        if ((fixWidth != 0 && fixHeight != 0) || width <= 0 || height <= 0 || player.videoWidth <= 0 || player.videoHeight <= 0 || !playerReady) {
            return
        }
        val ratio = (1f * player.videoWidth) / (1f * player.videoHeight)
        val viewRatio = (1f * width) / (1f * height)
        // Exact float equality: only when the proportions already match is the current size taken
        // as the target without a layout pass.
        if (ratio == viewRatio) {
            fixWidth = width
            fixHeight = height
            if (isAvailable) {
                trySetVideoSurface(surfaceTexture)
            }
        } else if (ratio > viewRatio) {
            // Video is wider than the view, so width is kept and height shrinks; e.g. a 1920x1080
            // video in a 1080x1080 view gives height round(1080 / 1.778) = 608, a target of
            // 1080x608.
            val vto = viewTreeObserver
            vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Inside apply, bare width and height are the layout params fields, while
                    // this@VideoView reads the view's current size; assigning layoutParams back
                    // requests a new layout, whose onSizeChanged then attaches the surface.
                    layoutParams = layoutParams.apply {
                        height = Math.round(1f * this@VideoView.width / ratio)

                        fixWidth = this@VideoView.width
                        fixHeight = height

                        width = fixWidth
                    }
                    Logger.log("fix view ratio")
                    // A ViewTreeObserver held across frames can stop being alive, so in that case
                    // the listener is removed from the view's current observer; removal makes the
                    // resize run once, and returning true lets the frame draw.
                    if (vto.isAlive) {
                        vto.removeOnPreDrawListener(this)
                    } else {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return true
                }
            })
            invalidate()
        } else {
            // Video is taller than the view, so height is kept and width shrinks; e.g. a 1080x1920
            // video in a 1080x1080 view gives width round(1080 * 0.5625) = 608.
            val vto = viewTreeObserver
            vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    layoutParams = layoutParams.apply {
                        width = Math.round(1f * this@VideoView.height * ratio)

                        fixHeight = this@VideoView.height
                        fixWidth = width

                        height = fixHeight
                    }
                    Logger.log("fix view ratio")
                    if (vto.isAlive) {
                        vto.removeOnPreDrawListener(this)
                    } else {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return true
                }
            })
            invalidate()
        }
    }

    override fun onSizeChanged(xNew: Int, yNew: Int, xOld: Int, yOld: Int) {
        super.onSizeChanged(xNew, yNew, xOld, yOld)
        // A size other than the target means the layout changed some other way, so the target is
        // dropped and recomputed; a size equal to the target means the resize has landed and the
        // surface can be attached.
        if (fixWidth != xNew || fixHeight != yNew) {
            fixWidth = 0
            fixHeight = 0
            checkSize()
        } else {
            if (isAvailable) {
                trySetVideoSurface(surfaceTexture)
            }
        }
    }

    internal fun trySetVideoSurface(surface: SurfaceTexture) {
        // Attaching only at the target size keeps the video from being drawn into a view with the
        // wrong proportions.
        if (fixWidth == 0
                || fixHeight == 0
                || width != fixWidth || height != fixHeight)
            return
        Logger.log("try set video surface")
        // The Surface it replaces is released once the player has the new one.
        val oldSurface = if (::mSurface.isInitialized) mSurface else null
        mSurface = Surface(surface)
        player.setVideoSurface(mSurface)
        oldSurface?.release()
    }

    fun release() {
        // Disposing pending seek timers first stops them from calling into a released player.
        compositeDisposable.clear()
        player.release()
        if (::mSurface.isInitialized) {
            mSurface.release()
        }
    }

}
