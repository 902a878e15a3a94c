// The views of layout fragment_device_ota by id, as Kotlin Android Extensions made them (not in this build).
package kotlinx.android.synthetic.main.fragment_device_ota

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import tech.velvivan.focusnow2.widget.FocusProgressBar
import tech.velvivan.headbanddemo.R

/**
 * These getters go through requireView, which throws IllegalStateException when the fragment has
 * no view. They may be read only between onCreateView and onDestroyView, and each read repeats the
 * lookup.
 */
val Fragment.tv_device_name: TextView get() = requireView().findViewById(R.id.tv_device_name)
val Fragment.tv_ssid: TextView get() = requireView().findViewById(R.id.tv_ssid)
val Fragment.tv_fw_version: TextView get() = requireView().findViewById(R.id.tv_fw_version)
val Fragment.tv_version_changelog: TextView get() = requireView().findViewById(R.id.tv_version_changelog)
val Fragment.tv_upgrade_tips: TextView get() = requireView().findViewById(R.id.tv_upgrade_tips)
val Fragment.cs_headband_upgrade_bottom: ConstraintLayout get() = requireView().findViewById(R.id.cs_headband_upgrade_bottom)
val Fragment.tv_top_tip: TextView get() = requireView().findViewById(R.id.tv_top_tip)
/**
 * This progress bar is the one custom view type among these getters, a FocusProgressBar.
 */
val Fragment.headband_detail_upgrade_progressbar: FocusProgressBar get() = requireView().findViewById(R.id.headband_detail_upgrade_progressbar)
val Fragment.tv_center_tip: TextView get() = requireView().findViewById(R.id.tv_center_tip)
