/*
 * Supplies layout helpers for pixel conversion and screen sizes. Top-level functions forward to
 * the Context extensions on Utils.app, and the extensions read display metrics, platform dimension
 * resources or the display's real size. Real sizes include system bar areas, and resource sizes
 * may leave them out, so comparing the two detects a visible navigation bar.
 */
package tech.velvivan.commonlib

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import tech.velvivan.commonlib.util.Utils

/**
 * Match the values of ViewGroup.LayoutParams.WRAP_CONTENT and MATCH_PARENT.
 */
const val WRAP_CONTENT = -2

const val MATCH_PARENT = -1

inline fun dp2pxf(dp: Float): Float = Utils.app.dp2pxf(dp)

inline fun dp2px(dp: Float): Int = Utils.app.dp2px(dp)

inline fun realScreenWidth(): Int = Utils.app.realScreenWidth()

inline fun realScreenHeight(): Int = Utils.app.realScreenHeight()

inline fun screenWidth() = Utils.app.screenWidth()

inline fun screenHeight() = Utils.app.screenHeight()

inline fun statusBarHeight() = Utils.app.statusBarHeight()

/**
 * getIdentifier returns 0 when the platform lacks the resource, so the height falls back to 0.
 */
inline fun Context.statusBarHeight() = resources.getIdentifier("status_bar_height", "dimen", "android").let {
    if (it > 0) resources.getDimensionPixelSize(it) else 0
}

inline fun Context.realScreenWidth() = DisplayMetrics().also { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(it) }.widthPixels

inline fun Context.realScreenHeight() = DisplayMetrics().also { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(it) }.heightPixels

inline fun Context.screenWidth() = resources.displayMetrics.widthPixels

inline fun Context.screenHeight() = resources.displayMetrics.heightPixels

inline fun Context.dp2pxf(dp: Float): Float {
    return dp * resources.displayMetrics.density
}

inline fun Context.dp2px(dp: Float): Int {
    // Adding 0.5 before truncating rounds positive results to the nearest pixel: 10dp at density
    // 2.625 gives 26.25 + 0.5, which truncates to 26.
    return (dp * resources.displayMetrics.density + 0.5F).toInt()
}

/**
 * Only an Activity is checked for a visible bar; any other Context returns the platform bar height
 * even when no bar is shown.
 */
fun Context.navigationBarHeight(): Int {
    return if (this is Activity) {
        if (isNavigationBarExist(this)) {
            resources.getDimensionPixelOffset(resources.getIdentifier("navigation_bar_height", "dimen", "android"))
        } else 0
    } else resources.getDimensionPixelOffset(resources.getIdentifier("navigation_bar_height", "dimen", "android"))
}

/**
 * The navigation bar shows when the real screen is taller or wider than the app's display area.
 */
fun isNavigationBarExist(activity: Activity): Boolean =
    activity.realScreenHeight() > activity.screenHeight() || activity.realScreenWidth() > activity.screenWidth()
