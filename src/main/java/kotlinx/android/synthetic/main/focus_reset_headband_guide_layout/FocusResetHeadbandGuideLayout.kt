// The views of layout focus_reset_headband_guide_layout by id, as Kotlin Android Extensions made them (not in this build).
package kotlinx.android.synthetic.main.focus_reset_headband_guide_layout

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import tech.velvivan.headbanddemo.R
import tech.velvivan.videoplayer.VideoView2

val Activity.fl_back: FrameLayout get() = findViewById(R.id.fl_back)
val Activity.video_view: VideoView2 get() = findViewById(R.id.video_view)
val Activity.iv_replay: ImageView get() = findViewById(R.id.iv_replay)
