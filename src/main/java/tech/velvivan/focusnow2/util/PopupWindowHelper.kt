/*
 * Creates and places PopupWindows over an activity: one nested inside a dialog below an anchor,
 * one placed on screen so that it fits beside the anchor, and two drop-downs. Every popup gets a
 * transparent background, is focusable and outside-touchable, and uses the same touch interceptor.
 * The nesting pair must be used together: showing grows the dialog by the popup content height
 * plus 8dp, and dismissing shrinks it by the same amount. The smart and normal variants need the
 * activity in the WeakReference to still be alive, since they dereference it with !!.
 */
package tech.velvivan.focusnow2.util

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import java.lang.ref.WeakReference
import tech.velvivan.commonlib.dp2px
import tech.velvivan.commonlib.screenHeight
import tech.velvivan.commonlib.screenWidth
import tech.velvivan.headbanddemo.R

object PopupWindowHelper {
    const val TAG = "PopupWindowHelper"

    /**
     * The popup takes the dialog's width and twice the content's height. Keep the returned popup
     * and pass it to dismissPopupNestingWindow so that the dialog shrinks back.
     */
    fun showPopupNestingWindow(
        weakReference: WeakReference<Activity>,
        contentView: View,
        anchorView: View,
        dialog: Dialog
    ): PopupWindow {
        val window = dialog.window!!
        val lp: WindowManager.LayoutParams = window.attributes
        val popupWindow = PopupWindow(weakReference.get())

        // measure(0, 0) uses unspecified specs, so measuredHeight is the content's natural height
        // before it is attached.
        contentView.measure(0, 0)
        val contentHeight = contentView.measuredHeight
        // For example, a 600px decor with 200px of content and 8dp = 24px at 3x density makes the
        // dialog 824px tall.
        val assignedDialogContentHeight = window.decorView.measuredHeight + contentHeight + dp2px(8f)
        val assignedDialogWidth = window.decorView.measuredWidth
        lp.height = assignedDialogContentHeight
        window.attributes = lp

        popupWindow.contentView = contentView
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.width = assignedDialogWidth
        popupWindow.height = (contentView.measuredHeight) * 2
        popupWindow.contentView.measure(0, 0)
        // Consumes only outside touches while the popup is not focusable; because isFocusable is
        // true here, outside touches fall through to the default handling enabled by
        // isOutsideTouchable.
        popupWindow.setTouchInterceptor { _, event ->
            event.action == MotionEvent.ACTION_OUTSIDE && !popupWindow.isFocusable
        }
        val location = IntArray(2)
        anchorView.getLocationOnScreen(location)
        val decorLocation = IntArray(2)
        window.decorView.getLocationOnScreen(decorLocation)
        // y is the anchor's bottom edge relative to the dialog's decor, plus 0.5dp. For example,
        // an anchor top at 500, a decor top at 300 and an anchor height of 80 give 280 plus 0.5dp;
        // x 0 keeps the popup at the left edge.
        popupWindow.showAtLocation(
            anchorView,
            Gravity.TOP or Gravity.START,
            0,
            location[1] - decorLocation[1] + anchorView.measuredHeight + dp2px(0.5f)
        )
        return popupWindow
    }

    fun dismissPopupNestingWindow(popupWindow: PopupWindow, dialog: Dialog) {
        popupWindow.dismiss()
        val window = dialog.window!!
        val popupContentView = popupWindow.contentView
        // The content is measured again so that the height subtracted matches the one added on
        // show; content that changed size in between leaves the dialog at a different height.
        popupContentView.measure(0, 0)
        val contentHeight = popupContentView.measuredHeight
        val lp: WindowManager.LayoutParams = window.attributes
        // Subtracts the content height and the 8dp added on show.
        lp.height = window.decorView.measuredHeight - contentHeight - dp2px(8f)
        window.attributes = lp
    }

    /**
     * width and height are used both to size the popup and in calculatePopWindowPos, so they must
     * match the popup's real size for the up/left flip to be correct. The elevation comes from
     * R.dimen.size_mn.
     */
    fun showSmartPopupWindow(
        weakReference: WeakReference<Activity>,
        windowContentView: View,
        anchorView: View,
        width: Int,
        height: Int,
    ): PopupWindow {
        val activity = weakReference.get()
        val popupWindow = PopupWindow(activity)
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.contentView = windowContentView
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.width = width
        popupWindow.height = height
        popupWindow.elevation = activity!!.resources.getDimension(R.dimen.size_mn)
        popupWindow.setTouchInterceptor { _, event ->
            event.action == MotionEvent.ACTION_OUTSIDE && !popupWindow.isFocusable
        }
        val popWindowPos = calculatePopWindowPos(anchorView, width, height)
        popupWindow.showAtLocation(anchorView, Gravity.TOP or Gravity.START, popWindowPos[0], popWindowPos[1])
        return popupWindow
    }

    /**
     * Shows the popup under the anchor's bottom-left corner at the given size; the activity is
     * used only to read the elevation dimension.
     */
    fun showNormalPopupWindow(
        weakReference: WeakReference<Activity>,
        contentView: View,
        anchorView: View,
        width: Int,
        height: Int,
    ): PopupWindow {
        val activity = weakReference.get()
        val popupWindow = PopupWindow()


        Log.i(TAG, "anchorView.measuredWidth is ${anchorView.measuredWidth}")
        popupWindow.contentView = contentView
        popupWindow.width = width
        popupWindow.height = height

        Log.i(TAG, "width is $width and height is $height")
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.elevation = activity!!.resources.getDimension(R.dimen.size_mn)
        popupWindow.setTouchInterceptor { _, event ->
            event.action == MotionEvent.ACTION_OUTSIDE && !popupWindow.isFocusable
        }

        popupWindow.showAsDropDown(anchorView)
        return popupWindow
    }

    /**
     * Works like showNormalPopupWindow, but Gravity.RIGHT lines up the popup's right edge with the
     * anchor's right edge before xOff and yOff are applied.
     */
    fun showNormalPopupWindowWithLocation(
        weakReference: WeakReference<Activity>,
        contentView: View,
        anchorView: View,
        width: Int,
        height: Int,
        xOff: Int,
        yOff: Int
    ): PopupWindow {
        val activity = weakReference.get()
        val popupWindow = PopupWindow()

        Log.i(TAG, "anchorView.measuredWidth is ${anchorView.measuredWidth}")
        popupWindow.contentView = contentView
        popupWindow.width = width
        popupWindow.height = height
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.elevation = activity!!.resources.getDimension(R.dimen.size_mn)
        popupWindow.setTouchInterceptor { _, event ->
            event.action == MotionEvent.ACTION_OUTSIDE && !popupWindow.isFocusable
        }
        popupWindow.showAsDropDown(anchorView, xOff, yOff, Gravity.RIGHT)
        return popupWindow
    }

    /**
     * Returns screen coordinates for the popup's top-left corner: below the anchor unless the
     * space under it is smaller than windowHeight, and to the right of the anchor unless the space
     * beside it is smaller than windowWidth.
     */
    private fun calculatePopWindowPos(
        anchorView: View,
        windowWidth: Int,
        windowHeight: Int,
    ): IntArray {
        val windowPos = IntArray(2)
        val anchorLoc = IntArray(2)
        // 获取锚点View在屏幕上的左上角坐标位置
        anchorView.getLocationOnScreen(anchorLoc)
        val anchorHeight: Int = anchorView.height
        val anchorWidth: Int = anchorView.width
        // 获取屏幕的高宽
        val screenHeight: Int = screenHeight()
        val screenWidth: Int = screenWidth()
        // Example: with a 2000px screen, an anchor at y 1800 that is 100px tall leaves 100px
        // below, which is less than a 300px window, so y becomes 1500. With a 1080px width, an
        // anchor at x 900 that is 100px wide leaves 80px, which is less than a 200px window, so x
        // becomes 700.
        val isNeedShowUp = screenHeight - anchorLoc[1] - anchorHeight < windowHeight
        val isNeedShowLeft = screenWidth - anchorLoc[0] - anchorWidth < windowWidth
        windowPos[1] = if (isNeedShowUp) {
            anchorLoc[1] - windowHeight
        } else {
            anchorLoc[1] + anchorHeight
        }
        windowPos[0] = if (isNeedShowLeft) {
            anchorLoc[0] - windowWidth
        } else {
            anchorLoc[0] + anchorWidth
        }
        return windowPos
    }
}
