// The views of layout focus_bridge_builder_build_layout by id, as Kotlin Android Extensions made them (not in this build).
package kotlinx.android.synthetic.main.focus_bridge_builder_build_layout

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tech.velvivan.focusnow2.widget.CircleProgressBar
import tech.velvivan.headbanddemo.R
import tech.velvivan.videoplayer.VideoView2

/**
 * Like the other getters here, each read repeats the findViewById lookup, and the activity's
 * content must already hold this layout.
 */
val Activity.video_view: VideoView2 get() = findViewById(R.id.video_view)
val Activity.nav_bar_iv_left: ImageView get() = findViewById(R.id.nav_bar_iv_left)
val Activity.tv_tip: TextView get() = findViewById(R.id.tv_tip)
val Activity.rv_headband_wifi_list: RecyclerView get() = findViewById(R.id.rv_headband_wifi_list)
val Activity.tv_no_wifi_tip: TextView get() = findViewById(R.id.tv_no_wifi_tip)
val Activity.btn_refresh: Button get() = findViewById(R.id.btn_refresh)
/**
 * btn_begin, tv_tip and video_view also exist with the same names in other layout packages, so
 * importing more than one of them into a file makes uses ambiguous.
 */
val Activity.btn_begin: Button get() = findViewById(R.id.btn_begin)
val Activity.cs_building: LinearLayout get() = findViewById(R.id.cs_building)
/**
 * pb_building is a CircleProgressBar, unlike pb in activity_bridge_builder2, which is a plain
 * ProgressBar.
 */
val Activity.pb_building: CircleProgressBar get() = findViewById(R.id.pb_building)
val Activity.tv_build_result: TextView get() = findViewById(R.id.tv_build_result)
