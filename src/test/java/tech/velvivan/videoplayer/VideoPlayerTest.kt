package tech.velvivan.videoplayer

import android.app.Activity
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.velvivan.videoplayer.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import tech.velvivan.videoplayer.cover.LoadingView
import tech.velvivan.videoplayer.cover.PlayButton

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * This URI is used only as a key for media info; playback runs on the shadow MediaPlayer.
     */
    private val uri = Uri.parse("http://127.0.0.1:8080/course/clip.mp4")

    /**
     * Advances the paused main looper's clock by ms and runs everything that falls due, such as
     * scheduled media events.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth-first search for the first descendant of the given type. In a ViewGroup, children are
     * searched first, and a child subtree with no match is skipped through runCatching. If no
     * child matches, the view itself is tested, and NoSuchElementException is thrown when that
     * fails too.
     */
    private fun <T : View> View.find(type: Class<T>): T = (this as? android.view.ViewGroup)?.let { group ->
        (0 until group.childCount).asSequence().mapNotNull { runCatching { group.getChildAt(it).find(type) }.getOrNull() }.firstOrNull()
    } ?: if (type.isInstance(this)) type.cast(this) else throw NoSuchElementException(type.name)

    @Test
    fun mediaPlayerPlaysWithPlayPauseSeekLoadingAndBack() {
        PlayerInject.init(activity)
        // A 120 000 ms clip with no preparation delay, which the duration label shows as 2:00.
        val info = ShadowMediaPlayer.MediaInfo(120_000, 0)
        // Buffering runs from 1 000 ms to 1 500 ms. idle(1_100) lands inside that span, so the
        // loading cover shows; the following idle(600) reaches 1 700 ms, past its end.
        info.scheduleBufferUnderrunAtOffset(1_000, 500)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), info)
        val view = MediaControllerVideoView(activity)
        activity.setContentView(view)
        view.player.setDataSource(uri)
        // The surface callback is invoked directly; after it and one idle, the player is expected
        // to be playing.
        view.videoView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
        idle()
        assertTrue(view.player.isPlaying())
        assertEquals("2:00", view.findViewById<TextView>(R.id.tv_duration).text.toString())

        // buffering shows the loading cover and hides the play button until it ends
        val loading = view.find(LoadingView::class.java)
        val play = view.find(PlayButton::class.java)
        idle(1_100)
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals(View.GONE, play.visibility)
        idle(600)
        assertEquals(View.GONE, loading.visibility)

        play.performClick()
        assertFalse(view.player.isPlaying())
        assertEquals(IPlayer.STATE_PAUSED, view.player.state)

        val seekBar = view.findViewById<SeekBar>(R.id.seek_bar)
        // Progress 50 shows 1:00 on the 2:00 clip, and releasing the bar seeks to 60 000 ms.
        seekBar.progress = 50
        assertEquals("1:00", view.findViewById<TextView>(R.id.tv_time).text.toString())
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        idle()
        assertEquals(60_000L, view.player.getCurrentPosition())

        view.findViewById<View>(R.id.iv_back).performClick()
        // The back button finishes the hosting activity.
        assertTrue(activity.isFinishing)
        view.release()
    }

    @Test
    fun exoPlayerStandInBuffersThenPlaysAndPauses() {
        PlayerInject.init(activity)
        val view = DefaultControllerVideoView(activity)
        activity.setContentView(view)
        val loading = view.find(LoadingView::class.java)
        view.player.setDataSource(uri)
        // The loading cover shows from setDataSource until the looper idles, after which playback
        // has started.
        assertEquals(View.VISIBLE, loading.visibility)
        idle()
        assertEquals(View.GONE, loading.visibility)
        assertTrue(view.player.isPlaying())
        assertEquals(IPlayer.STATE_STARTED, view.player.state)
        view.find(PlayButton::class.java).performClick()
        assertFalse(view.player.isPlaying())
        assertEquals(IPlayer.STATE_PAUSED, view.player.state)
    }
}
