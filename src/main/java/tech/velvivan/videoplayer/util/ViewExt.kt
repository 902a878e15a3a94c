/*
 * Helpers for layout params that match or wrap the parent, dp-to-pixel conversion and visibility
 * toggling.
 */
package tech.velvivan.videoplayer.util

import android.content.Context
import android.view.View
import android.view.ViewGroup

fun ViewGroup.addMatchView(view: View) = addView(view, matchParams())

fun matchParams() = ViewGroup.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.MATCH_PARENT
)

fun commonParams(
    width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
) = ViewGroup.LayoutParams(width, height)

fun Context.dp2px(dp: Float): Int {
    val scale: Float = resources.displayMetrics.density
    // Adding 0.5 before truncating rounds to the nearest pixel, so 3 dp at density 1.5 gives 4.5 +
    // 0.5 = 5.
    return (dp * scale + 0.5f).toInt()
}

fun View.setVisible(visible: Boolean) {
    // GONE, not INVISIBLE, so a hidden view also gives up its layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}
