// The views of layout focus_bridge_builder_ap_layout by id, as Kotlin Android Extensions made them (not in this build).
package kotlinx.android.synthetic.main.focus_bridge_builder_ap_layout

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import tech.velvivan.focusnow2.widget.FocusNavigationBar
import tech.velvivan.headbanddemo.R

val Activity.nav_bar: FocusNavigationBar get() = findViewById(R.id.nav_bar)
val Activity.cs_wifi_name: LinearLayout get() = findViewById(R.id.cs_wifi_name)
val Activity.tv_wifi: TextView get() = findViewById(R.id.tv_wifi)
val Activity.iv_img: ImageView get() = findViewById(R.id.iv_img)
val Activity.et_pwd: EditText get() = findViewById(R.id.et_pwd)
val Activity.btn_next: Button get() = findViewById(R.id.btn_next)
