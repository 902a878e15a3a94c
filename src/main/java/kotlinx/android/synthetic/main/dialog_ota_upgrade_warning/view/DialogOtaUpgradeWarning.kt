// The views of layout dialog_ota_upgrade_warning by id, as Kotlin Android Extensions made them (not in this build).
package kotlinx.android.synthetic.main.dialog_ota_upgrade_warning.view

import android.view.View
import android.widget.TextView
import tech.velvivan.focusnow2.widget.StateButton
import tech.velvivan.headbanddemo.R

val View.tv_tips: TextView get() = findViewById(R.id.tv_tips)
val View.stn_begin: StateButton get() = findViewById(R.id.stn_begin)
