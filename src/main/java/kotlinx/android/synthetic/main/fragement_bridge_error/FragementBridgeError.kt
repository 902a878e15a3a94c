// The views of layout fragement_bridge_error by id, as Kotlin Android Extensions made them (not in this build).
package kotlinx.android.synthetic.main.fragement_bridge_error

import android.app.Activity
import android.widget.ExpandableListView
import android.widget.TextView
import tech.velvivan.focusnow2.widget.FocusNavigationBar
import tech.velvivan.focusnow2.widget.StateButton
import tech.velvivan.headbanddemo.R

val Activity.nav_bar: FocusNavigationBar get() = findViewById(R.id.nav_bar)
val Activity.expand_lv: ExpandableListView get() = findViewById(R.id.expand_lv)
val Activity.tv_tip: TextView get() = findViewById(R.id.tv_tip)
val Activity.retry: StateButton get() = findViewById(R.id.retry)
