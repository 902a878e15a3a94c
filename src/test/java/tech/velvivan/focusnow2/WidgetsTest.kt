/*
 * Checks the app's own dialogs, popups and custom views on a themed plain Activity under
 * Robolectric. Time-based behaviour is driven through idle, which advances the main looper by a
 * given number of milliseconds so animations and posted layout work run. Tests for views that go
 * through Utils or appContext set those up before creating the view. The progress-bar test uses
 * native graphics so drawn pixels can be read back.
 */
package tech.velvivan.focusnow2

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tech.velvivan.commonlib.util.Utils
import tech.velvivan.focusnow2.dialog.CommonDialog
import tech.velvivan.focusnow2.dialog.LoadingDialog
import tech.velvivan.focusnow2.util.PopupWindowHelper
import tech.velvivan.focusnow2.widget.CircleProgressBar
import tech.velvivan.focusnow2.widget.FocusNavigationBar
import tech.velvivan.focusnow2.widget.FocusProgressBar
import tech.velvivan.headband.AttentionLevel
import tech.velvivan.headband.appContext
import tech.velvivan.headbanddemo.R

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * The theme is set before setup creates the activity, so the views inflated later resolve its
     * attributes.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).apply { get().setTheme(R.style.FocusTheme) }.setup().get()
    private val density = activity.resources.displayMetrics.density

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun commonDialogRunsItsActionsAndDismisses() {
        var left = 0
        var right = 0
        val dialog = CommonDialog(activity).titleText("title").content("content")
            .leftAction("no") { left++ }.rightAction("yes") { right++ }
        dialog.show()
        // With a title and both actions set, the title and the divider both show.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tv_title).visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.divider).visibility)
        assertEquals("no", dialog.findViewById<TextView>(R.id.tv_left).text.toString())
        dialog.findViewById<View>(R.id.tv_right).performClick()
        // The right button runs only its own action, once, and closes the dialog.
        assertEquals(0 to 1, left to right)
        assertFalse(dialog.isShowing)

        // without actions only the right button shows, and it just closes the dialog
        val plain = CommonDialog(activity).content(R.string.unbind)
        plain.show()
        assertEquals(View.GONE, plain.findViewById<View>(R.id.tv_left).visibility)
        plain.findViewById<View>(R.id.tv_right).performClick()
        assertFalse(plain.isShowing)
    }

    @Test
    fun loadingDialogTurnsUntilDismissedAndIgnoresBack() {
        val dialog = LoadingDialog(activity)
        dialog.show()
        val icon = dialog.findViewById<View>(R.id.iv_loading)
        // Half a second of looper time lets the spinner's animation turn the icon.
        idle(500)
        assertTrue(icon.rotation > 0f)
        // Back is ignored while loading: the dialog stays up.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        val stopped = icon.rotation
        idle(500)
        // After dismiss the animation stops, so more time leaves the rotation unchanged.
        assertEquals(stopped, icon.rotation, 0f)
    }

    @Test
    fun circleProgressBarDefaultsTo140dp() {
        val bar = CircleProgressBar(activity)
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // With no constraint the bar takes 140 dp, rounded to pixels as 140 × density + 0.5 and
        // truncated; at density 2 that is 280.5, giving 280.
        assertEquals((140 * density + 0.5f).toInt(), bar.measuredWidth)
        bar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED)
        // An AT_MOST limit below the default caps the width at that limit, 100 px.
        assertEquals(100, bar.measuredWidth)
    }

    @Test
    fun popupsFlipAboveTheAnchorAndGrowTheDialog() {
        Utils.init(activity)
        val screenHeight = activity.resources.displayMetrics.heightPixels
        val anchor = View(activity)
        activity.setContentView(FrameLayout(activity).apply {
            // The anchor sits 150 px above the screen bottom, leaving no room for the 300 px popup
            // below it, so the popup must open above.
            addView(anchor, FrameLayout.LayoutParams(100, 100).apply { topMargin = screenHeight - 150 })
        })
        idle()
        val popup = PopupWindowHelper.showSmartPopupWindow(WeakReference(activity), TextView(activity), anchor, 200, 300)
        assertTrue(popup.isShowing)
        assertEquals(4 * density, popup.elevation, 0.01f)
        val lp = popup.contentView.rootView.layoutParams as WindowManager.LayoutParams
        val location = IntArray(2).also { anchor.getLocationOnScreen(it) }
        // Flipped above, y is the anchor's top minus the popup's 300 px height, and x is the
        // anchor's left plus its 100 px width.
        assertEquals(location[1] - 300, lp.y)
        assertEquals(location[0] + 100, lp.x)
        popup.dismiss()

        val dialog = Dialog(activity).apply { setContentView(TextView(activity).apply { text = "dialog" }); show() }
        idle()
        val decorHeight = dialog.window!!.decorView.measuredHeight
        val content = TextView(activity).apply { text = "popup" }
        content.measure(0, 0)
        val nested = PopupWindowHelper.showPopupNestingWindow(WeakReference(activity), content, dialog.findViewById(android.R.id.content), dialog)
        // The dialog's window grows from its decor height by the popup's measured height plus 8 dp
        // rounded as 8 × density + 0.5.
        assertEquals(decorHeight + content.measuredHeight + (8 * density + 0.5f).toInt(), dialog.window!!.attributes.height)
        PopupWindowHelper.dismissPopupNestingWindow(nested, dialog)
        assertFalse(nested.isShowing)
    }

    @Test
    fun navigationBarSwitchesItsRightButtonAndKeepsBelowTheStatusBar() {
        appContext = activity.application
        Utils.init(activity)
        val bar = FocusNavigationBar(activity)
        activity.setContentView(bar)
        var clicks = 0
        bar.setCenterContent("title", Color.BLACK)
        bar.setRightButtonToText(text = "unbind", listener = View.OnClickListener { clicks++ })
        bar.setRightButtonTextStyle(R.color.focusColor10, 15f)
        val text = bar.findViewById<TextView>(R.id.btn_navbar_text)
        // Switching the right button to text hides its icon, and the style call sets the colour
        // from the resource.
        assertEquals(View.GONE, bar.getRightIconView().visibility)
        assertEquals(activity.getColor(R.color.focusColor10), text.currentTextColor)
        text.performClick()
        assertEquals(1, clicks)
        // Clearing the right listener also hides the text button.
        bar.setRightButtonOnClickListener(null)
        assertEquals(View.GONE, text.visibility)
        // a cleared left listener stays cleared when the arrow is shown again
        bar.setLeftButtonOnClickListener(View.OnClickListener { clicks++ })
        bar.setLeftButtonOnClickListener(null)
        bar.setLeftButtonVisibility(View.VISIBLE)
        bar.findViewById<View>(R.id.btn_navbar_back).performClick()
        // Still one click: the back arrow's cleared listener stays null after the arrow is made
        // visible again.
        assertEquals(1, clicks)
        idle()
        val container = bar.findViewById<View>(R.id.navbar_container)
        // After a layout pass the container has a positive top margin, which keeps it below the
        // status bar.
        assertTrue((container.layoutParams as FrameLayout.LayoutParams).topMargin > 0)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun focusProgressBarFillsAtLeastAQuarterInTheLevelsColour() {
        appContext = activity.application
        Utils.init(activity)
        val bar = FocusProgressBar(activity)
        // The bar is 400 px wide, so each sampled x on row 10 shows whether that part is filled.
        bar.layout(0, 0, 400, 20)
        fun pixel(x: Int) = Bitmap.createBitmap(400, 20, Bitmap.Config.ARGB_8888).also { bar.draw(Canvas(it)) }.getPixel(x, 10)
        // At 0.1 the fill still covers at least a quarter, 100 px: x=90 is in the LOW colour and
        // x=150 in the base colour.
        bar.setProgress(0.1)
        assertEquals(AttentionLevel.LOW.defaultColor, pixel(90))
        assertEquals(activity.getColor(R.color.colorProcessBaseLight), pixel(150))
        bar.setProgress(0.7)
        assertEquals(AttentionLevel.HIGH.defaultColor, pixel(250))
        bar.setProgress(1.5)
        // Progress past 1 still draws in the HIGH colour at x=250, as at 0.7.
        assertEquals(AttentionLevel.HIGH.defaultColor, pixel(250))
    }
}
