/*
 * Shows Wi-Fi access points, wrapped in WiFiWrapper, in a RecyclerView, labelled with the last
 * four characters of each SSID. Cell width follows the same rule as the headband list for two or
 * more entries. Selection comes from the wrapper's isChecked flag.
 */
package tech.velvivan.focusnow2.bridge.adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import tech.velvivan.commonlib.dp2px
import tech.velvivan.commonlib.screenWidth
import tech.velvivan.headbanddemo.R

class AvailableHeadbandApsAdapter(layoutResId: Int,
                                  data: MutableList<WiFiWrapper>,
                                  recyclerView: RecyclerView)
    : BaseQuickAdapter<WiFiWrapper, BaseViewHolder>(layoutResId, data) {

    init {
        Log.i(TAG, "data size is ${data.size}")
        bindToRecyclerView(recyclerView)
    }

    override fun getItemView(layoutResId: Int, parent: ViewGroup?): View {
        val view = mLayoutInflater.inflate(layoutResId, parent, false)
        val width = screenWidth() - 60f.dp2px()
        Log.i(TAG, "getItemView and data size is ${data.size}")
        // Only two or more entries change the width. With zero or one entry the view keeps the
        // layout params it was inflated with.
        if (data.size > 1) {
            var layoutParams = RecyclerView.LayoutParams(width/2, RecyclerView.LayoutParams.WRAP_CONTENT)
            Log.i(TAG, "recyclerViewWidth is $width")
            if (data.size == 2) {
                view.layoutParams = layoutParams
            } else if (data.size >= 3) {
                layoutParams = RecyclerView.LayoutParams(width/3, RecyclerView.LayoutParams.WRAP_CONTENT)
                view.layoutParams = layoutParams
            }
        }
        return view
    }

    override fun convert(helper: BaseViewHolder?, wiFiWrapper: WiFiWrapper?) {
        // A null item throws a NullPointerException here.
        val ssid = wiFiWrapper!!.wifi.ssid

        // Unlike the headband list, the SSID keeps its original case.
        helper?.setText(R.id.tv_available_headband_str, ssid.takeLast(4))

        // Because the state is read from the wrapper, it follows the item when views are recycled.
        val checked = wiFiWrapper.isChecked

        // The marker is set in both branches so a reused view is always reset.
        if (checked) {
            helper?.setVisible(R.id.iv_headband_selected, true)
        } else {
            helper?.setVisible(R.id.iv_headband_selected, false)
        }
    }


    companion object {
        const val TAG = "AvaHeadbandApsAdapter"
    }
}
