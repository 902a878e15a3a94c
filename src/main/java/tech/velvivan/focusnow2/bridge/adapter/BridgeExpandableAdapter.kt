/*
 * Feeds an ExpandableListView from a map of group titles to lists of child strings. Group order is
 * a one-time snapshot of the map's keys, while child lookups read the map live through that
 * snapshot. The group and child views use the holder-in-tag pattern, so each reused view skips the
 * findViewById calls.
 */
package tech.velvivan.focusnow2.bridge.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import tech.velvivan.headbanddemo.R

class BridgeExpandableAdapter(val context: Context,
                              val data: HashMap<String, List<String>>
) : BaseExpandableListAdapter() {
    /**
     * Computed once, on first use. The order is the HashMap's iteration order, not insertion
     * order, and keys added later never show up as groups.
     */
    private val groupData: List<String> by lazy {
        data.keys.toList()
    }

    override fun getGroupCount(): Int = groupData.size

    override fun getGroup(groupPosition: Int): Any {
        return groupData[groupPosition]
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Throws if a snapshotted key has since been removed from the map.
        return data[groupData[groupPosition]]!!.size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return data[groupData[groupPosition]]!![childPosition]
    }

    /**
     * Ids are just positions, so a child id is unique only within its group.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * A new view is inflated and its holder stored in the tag. A view passed back for reuse has
     * its holder read from that tag, which assumes the list returns only views this method
     * created.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val groupViewHolder: GroupViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_header, parent, false)
            groupViewHolder = GroupViewHolder()
            groupViewHolder.headerTextView = view.findViewById(R.id.list_header_text)
            groupViewHolder.headerIndicator = view.findViewById(R.id.list_header_ic)
            groupViewHolder.headerContainer = view.findViewById(R.id.list_header_container)
            groupViewHolder.headerBorder = view.findViewById(R.id.list_header_border)
            view.tag = groupViewHolder
        } else {
            view = convertView
            groupViewHolder = convertView.tag as GroupViewHolder
        }

        // The arrow points up when the group is open and down when it is closed.
        if (isExpanded) {
            groupViewHolder.headerIndicator!!.setImageResource(R.drawable.ic_up)
        } else {
            groupViewHolder.headerIndicator!!.setImageResource(R.drawable.ic_down)
        }
        groupViewHolder.headerTextView!!.text = groupData[groupPosition]
        return view
    }

    /**
     * Uses the same inflate-or-reuse pattern as getGroupView, with the child layout and its
     * holder.
     */
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val childViewHolder: ChildrenViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false)
            childViewHolder = ChildrenViewHolder()
            childViewHolder.childrenTextView = view.findViewById(R.id.list_item_text)
            view.tag = childViewHolder
        } else {
            view = convertView
            childViewHolder = convertView.tag as ChildrenViewHolder
        }

        // The child text is read from the live map, not from a copy.
        childViewHolder.childrenTextView!!.text = data[groupData[groupPosition]]!![childPosition]
        return view
    }

    /**
     * Returning true lets the list report clicks on every child.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * The fields are nullable because they are filled in after construction, once per inflated
     * header.
     */
    class GroupViewHolder {
        var headerTextView: TextView? = null
        var headerIndicator: ImageView? = null
        var headerContainer: RelativeLayout? = null
        var headerBorder: View? = null
    }

    class ChildrenViewHolder {
        var childrenTextView: TextView? = null
    }
}
