/*
 * Fills a headband detail screen with battery level, firmware version, Wi-Fi SSID and device name.
 * When the view is created it first sets up the host activity's navigation, then calls four
 * display setters in a fixed order. Each setter reads the same lazily cached headband from
 * HeadbandManager. When that headband is null, the battery row is hidden and the version shows
 * "-". The name then comes from the configured headband instead. The final step after the displays
 * runs only when a headband is present.
 */
package tech.velvivan.focusnow2.bridge.ota

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import tech.velvivan.focusheadband.IFocusHeadband
import tech.velvivan.focusnow2.BaseFragment
import tech.velvivan.focusnow2.bridge.HeadbandDetailActivity
import tech.velvivan.headband.HeadbandManager
import tech.velvivan.headband.configureHeadband
import tech.velvivan.headband.deprecated.HeadbandWrapper
import tech.velvivan.headband.deprecated.PreferenceUtil
import tech.velvivan.headband.wifi.WifiController
import tech.velvivan.headbanddemo.R

class HeadbandDetailFragment : BaseFragment() {
    companion object {
        private const val TAG = "HeadbandDetail"

        /**
         * The bundle becomes the fragment arguments as is, so a null bundle leaves arguments null.
         */
        fun newInstance(bundle: Bundle?): HeadbandDetailFragment {
            return HeadbandDetailFragment().apply { arguments = bundle }
        }
    }

    /**
     * The cast runs on first access, so this fragment must be attached to a HeadbandDetailActivity
     * or a ClassCastException is thrown.
     */
    private val hostActivity: HeadbandDetailActivity by lazy { activity as HeadbandDetailActivity }
    /**
     * The value is read once and cached by lazy, so a headband that appears later is not seen by
     * this fragment instance.
     */
    private val headbandDevice: IFocusHeadband? by lazy { HeadbandManager.headband }

    private fun getConfiguredHeadbandRecord(): HeadbandWrapper? {
        return PreferenceUtil.getObj(hostActivity.applicationContext, "configured headband", HeadbandWrapper::class.java)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_device_detail
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hostActivity.setupNav()
        setupDisplay()
        // The display setters already cope with a null headband, so only the step after this needs
        // one.
        if (headbandDevice == null) return
        getChangeLogInfo()
    }

    private fun setupDisplay() {
        setBatteryDisplay()
        setFWVersionDisplay()
        setSSIDDisplay()
        setDeviceDisplay()
    }

    private fun setBatteryDisplay() {
        if (headbandDevice == null) {
            requireView().findViewById<ConstraintLayout>(R.id.headband_detail_battery_container).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.headband_detail_battery_container).visibility = View.VISIBLE
            val headbandLevel = headbandDevice!!.batteryLevel
            if (headbandLevel < 0f) {
                // a negative level means the battery level is unknown
                requireView().findViewById<TextView>(R.id.headband_detail_battery_level).text = "-"
            } else {
                // The level is treated as a fraction and truncated: 0.87 shows "87%" and 0.999
                // shows "99%".
                requireView().findViewById<TextView>(R.id.headband_detail_battery_level).text = "${(headbandLevel * 100).toInt()}%"
            }
            val imageView = requireView().findViewById<ImageView>(R.id.iv_ic_battery_icon)
            imageView.setColorFilter(ContextCompat.getColor(hostActivity, R.color.colorHeadbandAccent))

        }
    }

    private fun setFWVersionDisplay() {
        if (headbandDevice == null) {
            requireView().findViewById<TextView>(R.id.headband_detail_version).text = "-"
            return
        }
        val firmwareVersion = headbandDevice?.firmwareVersion
        if (firmwareVersion.isNullOrBlank())
            requireView().findViewById<TextView>(R.id.headband_detail_version).text = "-"
        else
            requireView().findViewById<TextView>(R.id.headband_detail_version).text = firmwareVersion
    }

    private fun setSSIDDisplay() {
        // The SSID from WifiController's connection info has its double quotes stripped, so
        // "\"Home\"" is shown as Home.
        requireView().findViewById<TextView>(R.id.headband_detail_ssid).text = WifiController.wifiManager.connectionInfo.ssid.replace("\"", "")
    }

    private fun setDeviceDisplay() {
        // The live headband's name wins, and the configured headband's name is used when there is
        // no device or its name is null.
        val name: String? = headbandDevice?.name ?: configureHeadband?.name
        if (name != null) {
            // The type check uses the configured headband even when the name came from the live
            // device. For "fusi", a name "HB-00A1B2" shows "Focus_Zen_A1B2", and a name shorter
            // than four characters is kept whole.
            if (configureHeadband?.type == "fusi") {
               requireView().findViewById<TextView>(R.id.headband_detail_name).text = "Focus_Zen_${name.takeLast(4)}"
            } else
                requireView().findViewById<TextView>(R.id.headband_detail_name).text = name
        } else {
            // Both sources are null, so "-" is shown as the placeholder.
            requireView().findViewById<TextView>(R.id.headband_detail_name).text = "-"
        }
    }

    private fun getChangeLogInfo() {
    }
}
