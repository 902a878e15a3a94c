package tech.velvivan.focusnow2.bridge

import android.widget.TextView
import kotlinx.android.synthetic.main.activity_bridge.cs_headband_battery_container
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.velvivan.focusheadband.IFocusHeadband
import tech.velvivan.headbanddemo.R

/**
 * Fills the battery area of "My headband" with the headband's level; a negative level is unknown.
 */
class BatteryInfoBlock(private val headband: IFocusHeadband, private val activity: BridgeActivity) {

    suspend operator fun invoke() {
        // The level may come from the device binding, so it is read off the main thread.
        val level = withContext(Dispatchers.IO) { headband.batteryLevel }
        activity.cs_headband_battery_container.findViewById<TextView>(R.id.tv_headband_battery_level).text =
            if (level < 0f) "-" else "${(level * 100).toInt()}%"
    }
}
