/*
 * On a click, hides the replay button and resumes playback by setting the video player's
 * playWhenReady flag.
 */
package tech.velvivan.focusnow2.bridge

import android.view.View
import android.widget.ImageView
import tech.velvivan.headbanddemo.R
import tech.velvivan.videoplayer.VideoView2

internal class ReplayClickListener(private val consumer: ReplayVisibleConsumer) : View.OnClickListener {
    override fun onClick(v: View) {
        consumer.activity.findViewById<ImageView>(R.id.iv_replay).visibility = View.INVISIBLE
        consumer.activity.findViewById<VideoView2>(R.id.video_view).player.playWhenReady = true
    }
}
