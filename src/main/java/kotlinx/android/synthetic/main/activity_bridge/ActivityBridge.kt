// The views of layout activity_bridge by id, as Kotlin Android Extensions made them (not in this build).
package kotlinx.android.synthetic.main.activity_bridge

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zcw.togglebutton.ToggleButton
import tech.velvivan.focusnow2.widget.FocusNavigationBar
import tech.velvivan.headbanddemo.R

/**
 * Each getter runs findViewById anew on every read, with no caching, and searches only the
 * activity's current content, so it finds a view only after that content holds this layout.
 */
val Activity.nav_bar: FocusNavigationBar get() = findViewById(R.id.nav_bar)
val Activity.iv_headband: ImageView get() = findViewById(R.id.iv_headband)
val Activity.tv_mac: TextView get() = findViewById(R.id.tv_mac)
val Activity.tv_status: TextView get() = findViewById(R.id.tv_status)
val Activity.tv_mode: TextView get() = findViewById(R.id.tv_mode)
val Activity.tv_tip_for_add: TextView get() = findViewById(R.id.tv_tip_for_add)
/**
 * BatteryInfoBlock looks up its battery level text inside this container, not through a getter of
 * its own.
 */
val Activity.cs_headband_battery_container: ConstraintLayout get() = findViewById(R.id.cs_headband_battery_container)
val Activity.tv_light: TextView get() = findViewById(R.id.tv_light)
val Activity.setting_tb: ToggleButton get() = findViewById(R.id.setting_tb)
val Activity.tv_edit_tip: TextView get() = findViewById(R.id.tv_edit_tip)
/**
 * The view under each id must be of the declared type for the read to succeed.
 */
val Activity.tv_ref_1: TextView get() = findViewById(R.id.tv_ref_1)
val Activity.tv_ref_2: TextView get() = findViewById(R.id.tv_ref_2)
val Activity.rl_headbands: RecyclerView get() = findViewById(R.id.rl_headbands)
