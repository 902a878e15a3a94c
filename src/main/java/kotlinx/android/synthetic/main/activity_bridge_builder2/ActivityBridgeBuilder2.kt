// The views of layout activity_bridge_builder2 by id, as Kotlin Android Extensions made them (not in this build).
package kotlinx.android.synthetic.main.activity_bridge_builder2

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import tech.velvivan.headbanddemo.R
import tech.velvivan.videoplayer.VideoView2

val Activity.btn_begin: Button get() = findViewById(R.id.btn_begin)
val Activity.cs_nav_bar: FrameLayout get() = findViewById(R.id.cs_nav_bar)
val Activity.tv_tip: TextView get() = findViewById(R.id.tv_tip)
val Activity.video_view: VideoView2 get() = findViewById(R.id.video_view)
val Activity.pb: ProgressBar get() = findViewById(R.id.pb)
val Activity.iv_replay: ImageView get() = findViewById(R.id.iv_replay)
