/*
 * Overlay container that gives its player to each IVideoCover child as it is added. It also
 * reports real visibility flips to a single listener.
 */
package tech.velvivan.videoplayer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class ControllerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    lateinit var player: IPlayer
    private var listener: ((Boolean) -> Unit)? = null

    /**
     * player must be set before an IVideoCover child is added, or the lateinit read throws.
     */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        if (child is IVideoCover) {
            child.onFetchPlayer(player)
        }
    }

    override fun setVisibility(visibility: Int) {
        // Checked before the super call so the listener fires only on a real change. It passes
        // true only for VISIBLE; INVISIBLE and GONE both give false.
        val changed = this.visibility != visibility
        super.setVisibility(visibility)
        if (changed) {
            listener?.invoke(visibility == VISIBLE)
        }
    }

    /**
     * Replaces any earlier listener; null removes it.
     */
    fun onVisibleChange(listener: ((Boolean) -> Unit)?) {
        this.listener = listener
    }
}
