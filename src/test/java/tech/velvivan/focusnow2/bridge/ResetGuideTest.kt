/*
 * Follows the reset path from the build screen when no headband access point was found. The tip
 * opens a dialog whose Go button starts FocusResetHeadbandActivity. The test then registers a 10 s
 * media entry for the proxied video URL and swaps in a real MediaPlayer-backed player. After
 * handing the video view a surface, it checks that the video plays, that replay appears after the
 * end, and that replay starts playback again.
 */
package tech.velvivan.focusnow2.bridge

import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Bundle
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import tech.velvivan.focusnow2.WizardPhone
import tech.velvivan.focusnow2.bridge.data.WifiInfo
import tech.velvivan.focusnow2.video.proxy
import tech.velvivan.headbanddemo.R
import tech.velvivan.videoplayer.DefaultPlayerFactory
import tech.velvivan.videoplayer.MediaPlayerImp
import tech.velvivan.videoplayer.VideoView2

@RunWith(RobolectricTestRunner::class)
class ResetGuideTest {

    @Test
    fun noHeadbandDialogOpensTheResetVideoWithReplay() {
        WizardPhone.start()
        val intent = Intent(WizardPhone.app, BridgeBuilderBuildActivity::class.java).putExtras(Bundle().apply {
            putSerializable("router_target", WifiInfo("Home", "02:00:00:00:00:09", -60, 2437, "[WPA2-PSK-CCMP][ESS]"))
            putString("pwd", "secret123")
            // An empty list of headband access points is the case in which the no-headband tip
            // applies.
            putSerializable("headband_aps", arrayListOf<WifiInfo>())
        })
        val build = Robolectric.buildActivity(BridgeBuilderBuildActivity::class.java, intent).setup().get()
        build.findViewById<View>(R.id.tv_no_wifi_tip).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_go).performClick()
        WizardPhone.run(5_000) { shadowOf(build).peekNextStartedActivity() != null }
        val resetIntent = shadowOf(build).nextStartedActivity
        assertEquals(FocusResetHeadbandActivity::class.java.name, resetIntent.component!!.className)

        // the reset video, 10 s long, plays through
        val video = Uri.parse(FocusResetHeadbandActivity.url.proxy())
        // ShadowMediaPlayer only plays sources it has been told about; MediaInfo(10_000, 0) gives
        // a 10 s duration and no preparation delay, registered for exactly the proxied URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WizardPhone.app, video), ShadowMediaPlayer.MediaInfo(10_000, 0))
        // The factory is replaced before the activity is built, so its player is created by this
        // factory.
        DefaultPlayerFactory.tempFactory = { MediaPlayerImp() }
        val reset = Robolectric.buildActivity(FocusResetHeadbandActivity::class.java, resetIntent).setup().get()
        val videoView = reset.findViewById<VideoView2>(R.id.video_view)
        // No surface is ever created under Robolectric, so the listener is called by hand with a
        // dummy 640x360 texture to start playback.
        videoView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
        WizardPhone.run(200)
        assertTrue(videoView.player.isPlaying())
        val replay = reset.findViewById<View>(R.id.iv_replay)
        // 11 s of simulated time is longer than the 10 s video, so playback completes and the
        // replay button shows.
        WizardPhone.run(11_000) { replay.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, replay.visibility)
        replay.performClick()
        // Replay hides itself as soon as it is tapped, before playback resumes.
        assertEquals(View.INVISIBLE, replay.visibility)
        WizardPhone.run(200)
        assertTrue(videoView.player.isPlaying())
    }
}
