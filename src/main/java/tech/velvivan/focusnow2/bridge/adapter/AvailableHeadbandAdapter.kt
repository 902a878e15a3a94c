/*
 * Shows headband devices in a RecyclerView as cells whose width depends on how many devices are
 * listed, each labelled with the last four characters of its name in upper case. getItemView sizes
 * a cell once, when its view is inflated, and convert fills it on every bind. The selected state
 * is not taken from the device. convert reads it from the Boolean tag on the item view, so it
 * belongs to the view rather than to the list entry.
 */
package tech.velvivan.focusnow2.bridge.adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.util.Locale
import tech.velvivan.commonlib.dp2px
import tech.velvivan.commonlib.screenWidth
import tech.velvivan.focusheadband.IFocusHeadband
import tech.velvivan.headbanddemo.R

class AvailableHeadbandAdapter(layoutResId: Int, data: MutableList<IFocusHeadband>,
                               recyclerView: RecyclerView)
    : BaseQuickAdapter<IFocusHeadband, BaseViewHolder>(layoutResId, data) {

    init {
        Log.i(TAG, "data size is ${data.size}")
        // Attaches this adapter to the given RecyclerView during construction.
        bindToRecyclerView(recyclerView)
    }

    override fun getItemView(layoutResId: Int, parent: ViewGroup?): View {
        val view = mLayoutInflater.inflate(layoutResId, parent, false)
        // Usable width is the screen width minus 60dp. For example, a 1080px screen at density 3
        // gives 1080 - 180 = 900px.
        val width = screenWidth() - 60f.dp2px()
        Log.i(TAG, "getItemView and data size is ${data.size}")
        // The list size is read at inflation time, so a cell keeps the width it got then even if
        // the list later grows.
        if (data.size > 1) {
            var layoutParams = RecyclerView.LayoutParams(width/2, RecyclerView.LayoutParams.WRAP_CONTENT)
            Log.i(TAG, "recyclerViewWidth is $width")
            if (data.size == 2) {
                view.layoutParams = layoutParams
            } else if (data.size >= 3) {
                // With three or more entries each cell takes a third of the width (300px in the
                // example), so three fit across.
                layoutParams = RecyclerView.LayoutParams(width/3, RecyclerView.LayoutParams.WRAP_CONTENT)
                view.layoutParams = layoutParams
            }
        } else {
            // With zero or one entry the cell still takes half the width (450px in the example).
            val layoutParams = RecyclerView.LayoutParams(width/2, RecyclerView.LayoutParams.WRAP_CONTENT)
            view.layoutParams = layoutParams
        }

        return view
    }

    override fun convert(helper: BaseViewHolder?, item: IFocusHeadband) {
        val name = item.name

        // takeLast returns the whole name when it has fewer than four characters.
        helper?.setText(R.id.tv_available_headband_str, name.takeLast(4).toUpperCase(Locale.getDefault()))

        // An item without a tag is treated as unchecked and gets tagged as such
        val itemView = helper?.itemView!!
        // When a tag is set it must be a Boolean, or the cast throws.
        val checked = if (itemView.tag != null) {
            itemView.tag as Boolean
        } else {
            itemView.tag = false
            false
        }

        // Both branches set the marker and the colour, so a reused view never keeps the look from
        // its previous bind.
        if (checked) {
            helper?.setVisible(R.id.iv_headband_selected, true)
            helper?.setTextColor(R.id.tv_available_headband_str, ContextCompat.getColor(helper.itemView.context, R.color.focusColor10))
        } else {
            helper?.setVisible(R.id.iv_headband_selected, false)
            helper?.setTextColor(R.id.tv_available_headband_str, ContextCompat.getColor(helper.itemView.context, R.color.focusTextColor2))
        }
    }


    companion object {
        const val TAG = "AvaHeadbandAdapter"
    }
}
