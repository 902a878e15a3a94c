/*
 * Lists Wi-Fi networks from a list of WifiInfo. Each row shows the SSID, a lock icon when the
 * network's security mode is not open, and a grey text with a hint when the network fails valid().
 * Row clicks go to a listener supplied through setItemClickListener.
 */
package tech.velvivan.focusnow2.bridge.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.Delegates
import tech.velvivan.focusnow2.bridge.data.WifiInfo
import tech.velvivan.focusnow2.bridge.data.encryption
import tech.velvivan.focusnow2.bridge.valid
import tech.velvivan.headband.wifi.WifiController
import tech.velvivan.headbanddemo.R

class AvailableWifiListAdapter(context: Context, private val wifiList: List<WifiInfo>) : RecyclerView.Adapter<AvailableWifiListAdapter.ViewHolder>() {

    /**
     * notNull throws if read before init assigns it.
     */
    private var layoutInflater by Delegates.notNull<LayoutInflater>()
    /**
     * Stays null until setItemClickListener is called, and clicks are ignored until then.
     */
    private var listener : AvailableWifiItemClickListener? = null

    init { layoutInflater = LayoutInflater.from(context) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(layoutInflater.inflate(R.layout.item_available_wifi, parent, false))

    override fun getItemCount() = wifiList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.wifiSsid.text = wifiList[position].ssid

        // INVISIBLE instead of GONE keeps the icon's space, so open and locked rows line up.
        if (WifiController.getSecurityMode(wifiList[position].encryption) != WifiController.SecurityMode.OPEN) {
            holder.wifiLockIc.visibility = View.VISIBLE
        } else {
            holder.wifiLockIc.visibility = View.INVISIBLE
        }

        // 0xFF333333 is above Int.MAX_VALUE, so Kotlin types it as Long. toInt() turns it into the
        // negative Int that an ARGB colour needs.
        if (wifiList[position].valid()) {
            holder.wifiSsid.setTextColor(0xFF333333.toInt())
            holder.wifiHint.visibility = View.GONE
        } else {
            holder.wifiSsid.setTextColor(0xFFAAAAAA.toInt())
            holder.wifiHint.visibility = View.VISIBLE
        }

        // The position is captured when the row is bound, and the listener is looked up at click
        // time.
        holder.itemView.setOnClickListener{
            listener?.onItemClick(wifiList[position])
        }
    }

    fun setItemClickListener(listener: AvailableWifiItemClickListener) {
        this.listener = listener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val wifiSsid: TextView = itemView.findViewById(R.id.tv_item_wifi_ssid)
        val wifiLockIc: ImageView = itemView.findViewById(R.id.tv_item_wifi_lock_ic)
        val wifiHint: TextView = itemView.findViewById(R.id.tv_hint)
    }

    /**
     * Gets the WifiInfo of the row that was clicked.
     */
    interface AvailableWifiItemClickListener {
        fun onItemClick(wifi: WifiInfo)
    }
}
