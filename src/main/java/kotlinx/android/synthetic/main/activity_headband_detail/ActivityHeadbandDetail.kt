// The views of layout activity_headband_detail by id, as Kotlin Android Extensions made them (not in this build).
package kotlinx.android.synthetic.main.activity_headband_detail

import android.app.Activity
import tech.velvivan.focusnow2.widget.FocusNavigationBar
import tech.velvivan.headbanddemo.R

val Activity.nav_bar: FocusNavigationBar get() = findViewById(R.id.nav_bar)
