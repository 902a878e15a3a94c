/*
 * Makes the headband access point list a single choice that can be cleared: a tap toggles the
 * tapped item and unchecks every other one. The activity's selection and the adapter then follow
 * the new state.
 */
package tech.velvivan.focusnow2.bridge

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import tech.velvivan.focusnow2.bridge.adapter.AvailableHeadbandApsAdapter
import tech.velvivan.focusnow2.bridge.adapter.WiFiWrapper
import tech.velvivan.headband.deprecated.PreferenceUtil

internal class HeadbandApItemClickListener(
        private val headbandApAdapter: AvailableHeadbandApsAdapter,
        private val activity: BridgeBuilderBuildActivity,
        private val headbandApWrapperList: List<WiFiWrapper>
) : BaseQuickAdapter.OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
        for ((index, info) in headbandApWrapperList.withIndex()) {
            if (index == position) {
                info.isChecked = !info.isChecked
            } else {
                info.isChecked = false
            }
        }
        // Tapping the checked item again clears it, so headbandApSelected becomes null. A new
        // selection saves only the last four characters of its SSID under last_used_device.
        if (headbandApWrapperList[position].isChecked) {
            activity.headbandApSelected = headbandApWrapperList[position].wifi
            PreferenceUtil.put(activity, "last_used_device", activity.headbandApSelected!!.ssid.takeLast(4))
        } else {
            activity.headbandApSelected = null
        }
        headbandApAdapter.notifyDataSetChanged()
    }
}
