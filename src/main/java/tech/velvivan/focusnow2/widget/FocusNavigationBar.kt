/*
 * A custom navigation bar view that inflates one layout with a left back button, a center title
 * and a right action that is shown either as an image or as text. The mode flags decide which
 * right-hand or left-hand child is shown and which one gets the click listener, so a mode setter
 * must run before the visibility or listener call that reads it. The wrapper views around each
 * button share the same listener, so the whole area around the icon or text responds to taps. The
 * top margin that clears the status bar is applied in a posted action, after the container has
 * been laid out.
 */
package tech.velvivan.focusnow2.widget

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.qmuiteam.qmui.util.QMUIStatusBarHelper

import tech.velvivan.commonlib.dp2px
import tech.velvivan.headband.appContext
import tech.velvivan.headbanddemo.R

class FocusNavigationBar : FrameLayout {
    private lateinit var leftButtonView: RelativeLayout
    private lateinit var leftButton: ImageView
    private lateinit var centerTextView: TextView
    private lateinit var navbarContainer: RelativeLayout
    private lateinit var rightButtonText: TextView
    private lateinit var rightButtonView: RelativeLayout
    private lateinit var rightButton: ImageView
    /**
     * Set to true by setCenterTextViewMode; the shown code never reads it.
     */
    private var centerTextMode = true
    /**
     * Read by setLeftButtonVisibility to choose between the image back button and the text back
     * button.
     */
    private var leftTextMode = false
    /**
     * Read by setRightButtonVisibility and setRightButtonOnClickListener: true targets
     * rightButton, false targets rightButtonText.
     */
    private var rightButtonImgMode = true
    private var isMarginEnable: Boolean = true

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    /**
     * Every constructor ends here. It inflates the layout into this view, caches the child views
     * and starts in image mode for the right button with the status bar margin on.
     */
    private fun init(context: Context) {
        View.inflate(context, R.layout.focus_ui_navigation_bar, this)
        leftButton = findViewById(R.id.btn_navbar_back)
        leftButtonView = findViewById(R.id.btn_navbar_back_view)
        rightButton = findViewById(R.id.btn_navbar_share)
        centerTextView = findViewById(R.id.tv_content)
        navbarContainer = findViewById(R.id.navbar_container)
        rightButtonText = findViewById(R.id.btn_navbar_text)
        rightButtonView = findViewById(R.id.btn_navbar_share_view)
        setRightButtonImgMode()
        setCenterTextViewMode()
        setMarginEnable(true)
    }

    /**
     * The cast requires the container's layout params to be FrameLayout.LayoutParams, or it throws
     * ClassCastException. Both branches post, so the margin change waits until the container has
     * been laid out and has a real window position.
     */
    fun setMarginEnable(isEnable: Boolean) {
        isMarginEnable = isEnable
        val layoutParams = navbarContainer.layoutParams
        val param = layoutParams as LayoutParams
        if (isEnable) {
            navbarContainer.post {
                if (!isEnable) {
                    return@post
                }
                Log.i(TAG, "do navbarContainer post action")
                val location = IntArray(2)
                navbarContainer.getLocationInWindow(location)
                // A window y of 0 means the bar is drawn under the status bar, so it is pushed
                // down by the status bar height. For example, a 63 px status bar gives a 63 px top
                // margin. Once the bar is shifted its y is no longer 0, so another call leaves it
                // alone.
                if (location[1] == 0) {
                    var statusbarHeight = QMUIStatusBarHelper.getStatusbarHeight(context)
                    if (statusbarHeight == 0) {
                        // The helper can report 0, so 24 dp is used in that case.
                        statusbarHeight = dp2px(24F)
                    }
                    param.setMargins(0, statusbarHeight, 0, 0)
                    navbarContainer.layoutParams = param
                }
            }
        } else {
            navbarContainer.post {
                if (isEnable) {
                    return@post
                }
                param.setMargins(0, 0, 0, 0)
                navbarContainer.layoutParams = param
            }
        }
    }

    fun setLeftButtonColorFilter(color: Int) {
        leftButton.setColorFilter(color)
    }

    fun setRightButtonColorFilter(color: Int) {
        rightButton.setColorFilter(color)
    }

    fun makeBackButtonAccent() {
        leftButton.setColorFilter(ContextCompat.getColor(context, R.color.colorHeadbandAccent))
        leftButton.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_big_arrow,
                null
            )
        )
    }

    fun setNavbarBackground(color: Int) {
        navbarContainer.setBackgroundColor(color)
    }

    /**
     * A null listener hides the right button and clears all three listeners. Otherwise the wrapper
     * and the child that matches the current mode get the listener, and the other child's listener
     * is cleared. For text, call setRightButtonTextMode before this.
     */
    fun setRightButtonOnClickListener(listener: OnClickListener?) {
        if (listener == null) {
            setRightButtonVisibility(View.GONE)
            rightButtonView.setOnClickListener(null)
            rightButton.setOnClickListener(null)
            rightButtonText.setOnClickListener(null)
        } else {
            setRightButtonVisibility(View.VISIBLE)
            rightButtonView.setOnClickListener(listener)
            if (rightButtonImgMode) {
                rightButton.setOnClickListener(listener)
                rightButtonText.setOnClickListener(null)
            } else {
                rightButtonText.setOnClickListener(listener)
                rightButton.setOnClickListener(null)
            }
        }
    }

    /**
     * Looks the view up again by id and returns it as an ImageButton, so the layout must declare
     * that id as an ImageButton or the cast fails.
     */
    fun getRightIconView(): ImageButton {
        return findViewById(R.id.btn_navbar_share)
    }

    /**
     * Only flips the flag. Nothing changes on screen until setRightButtonVisibility or
     * setRightButtonOnClickListener runs.
     */
    fun setRightButtonTextMode() {
        rightButtonImgMode = false
    }


    fun setRightButtonImgMode() {
        rightButtonImgMode = true
    }


    fun setCenterTextViewMode() {
        centerTextMode = true
    }

    /**
     * Only sets the flag that setLeftButtonVisibility reads. The text button's visibility is not
     * changed here.
     */
    fun setLeftButtonTextMode() {
        leftTextMode = true
    }

    /**
     * Sets the text and listener on the left text button only. Use setLeftButtonTextMode and
     * setLeftButtonVisibility to show it.
     */
    fun setLeftTextButtonClickListener(text: String, listener: OnClickListener?) {
        val btn: TextView = findViewById(R.id.btn_navbar_back_text)
        btn.setOnClickListener(listener)
        btn.text = text
    }

    fun setLeftTextButtonColor(color: Int) {
        val btn: TextView = findViewById(R.id.btn_navbar_back_text)
        btn.setTextColor(color)
    }

    fun setCenterVisibility(visibility: Int) {
        centerTextView.visibility = visibility
    }

    /**
     * The image button is hidden or shown together with clearing or setting the wrapper's
     * listener.
     */
    fun setLeftButtonOnClickListener(listener: OnClickListener?) {
        if (listener == null) {
            leftButton.visibility = GONE
            leftButtonView.setOnClickListener(null)
            leftButton.setOnClickListener(null)
        } else {
            leftButton.visibility = VISIBLE
            leftButtonView.setOnClickListener(listener)
            leftButton.setOnClickListener(listener)
        }
    }

    fun setCenterContent(content: String) {
        setCenterTextViewMode()
        @Suppress("NAME_SHADOWING")
        val content: CharSequence = content
        // An empty title returns early, leaving the previous text and visibility unchanged.
        if (TextUtils.isEmpty(content)) {
            return
        }
        setCenterTextViewMode()
        centerTextView.visibility = View.VISIBLE
        centerTextView.text = content
    }

    fun setCenterContent(content: String, color: Int) {
        setCenterTextViewMode()
        @Suppress("NAME_SHADOWING")
        val content: CharSequence = content
        // With an empty title, only the color is applied.
        if (TextUtils.isEmpty(content)) {
            centerTextView.setTextColor(color)
            return
        }
        setCenterTextViewMode()
        centerTextView.visibility = View.VISIBLE
        centerTextView.text = content
        centerTextView.setTextColor(color)
    }

    fun setCenterContentColor(color: Int) {
        centerTextView.setTextColor(color)
    }

    /**
     * With a null listener the old drawable stays and only the visibility and listeners change.
     * The new drawable is set only when a listener is given.
     */
    fun replaceLeftButton(drawableId: Int, listener: OnClickListener?) {
        if (listener == null) {
            leftButton.visibility = GONE
            leftButton.setOnClickListener(null)
            leftButtonView.setOnClickListener(null)
        } else {
            leftButton.visibility = VISIBLE
            leftButton.setOnClickListener(listener)
            leftButtonView.setOnClickListener(listener)
            leftButton.setImageDrawable(ResourcesCompat.getDrawable(resources, drawableId, null))
        }
    }

    /**
     * Forces the image visible but leaves the listeners and the right-side mode as they were.
     */
    fun replaceLeftButtonDrawable(drawableId: Int) {
        leftButton.visibility = VISIBLE
        leftButton.setImageDrawable(ResourcesCompat.getDrawable(resources, drawableId, null))
    }

    @SuppressLint("RestrictedApi")
    fun replaceRightButton(drawableId: Int, onClickListener: OnClickListener) {
        // Image mode is set first so the visibility call shows the icon and sets the text to GONE.
        setRightButtonImgMode()
        setRightButtonVisibility(View.VISIBLE)
        rightButton.setImageDrawable(ResourcesCompat.getDrawable(resources, drawableId, null))
        rightButton.setOnClickListener(onClickListener)
        rightButtonView.setOnClickListener(onClickListener)
    }

    fun replaceRightButtonDrawable(drawableId: Int) {
        setRightButtonImgMode()
        rightButton.setImageDrawable(ResourcesCompat.getDrawable(resources, drawableId, null))
    }


    @SuppressLint("RestrictedApi")
    fun setRightButtonToText(text: String, listener: OnClickListener?) {
        // Text mode makes the visibility call show the text and set the image to GONE. The
        // listener goes to the wrapper and the text, and the image's listener is left as it was.
        setRightButtonTextMode()
        setRightButtonVisibility(View.VISIBLE)
        rightButtonText.text = text
        setRightButtonVisibility(View.VISIBLE)
        rightButtonView.setOnClickListener(listener)
        rightButtonText.setOnClickListener(listener)
    }

    /**
     * Toggles enabled state, not clickability. A disabled TextView can also be drawn in its
     * disabled color state.
     */
    fun setRightTextClickable(clickAble: Boolean) {
        if (!clickAble) {
            rightButtonText.isEnabled = false
            rightButtonView.isEnabled = false
        } else {
            rightButtonText.isEnabled = true
            rightButtonView.isEnabled = true
        }
    }

    /**
     * color is a color resource id resolved through appContext. size goes through TextView's
     * textSize setter, which treats it as sp.
     */
    fun setRightButtonTextStyle(color: Int, size: Float) {
        rightButtonText.setTextColor(ContextCompat.getColor(appContext, color))
        rightButtonText.textSize = size
    }

    @Suppress("unused")
    @SuppressLint("RestrictedApi")
    fun setRightButtonToText(text: String, onClickListener: OnClickListener, color: Int) {
        setRightButtonTextMode()
        setRightButtonVisibility(View.VISIBLE)
        rightButtonText.text = text
        rightButtonText.setTextColor(color)
        rightButtonView.setOnClickListener(onClickListener)
    }

    @Suppress("unused")
    @SuppressLint("RestrictedApi")
    fun setRightButtonToText(text: String) {
        setRightButtonTextMode()
        setRightButtonVisibility(View.VISIBLE)
        rightButtonText.text = text
        setRightTextClickable(false)
    }

    /**
     * Whichever child matches the mode gets the visibility and the other is set to GONE. For
     * example, in text mode, passing INVISIBLE makes the text INVISIBLE and the image GONE.
     */
    fun setRightButtonVisibility(visibility: Int) {
        if (rightButtonImgMode) {
            rightButton.visibility = visibility
            rightButtonView.visibility = visibility
            rightButtonText.visibility = View.GONE
        } else {
            rightButtonText.visibility = visibility
            rightButtonView.visibility = visibility
            rightButton.visibility = View.GONE

        }
    }

    /**
     * Changes only isClickable on all three views, regardless of mode. The enabled state set by
     * setRightTextClickable is not touched.
     */
    fun setRightButtonClickable(clickable: Boolean) {
        rightButton.isClickable = clickable
        rightButtonView.isClickable = clickable
        rightButtonText.isClickable = clickable
    }


    @SuppressLint("RestrictedApi")
    fun setLeftButtonVisibility(visibility: Int) {
        // The hidden child is made INVISIBLE rather than GONE, so it still takes up layout space.
        if (leftTextMode) {
            leftButton.visibility = INVISIBLE
            val btn: TextView = findViewById(R.id.btn_navbar_back_text)
            btn.visibility = visibility
        } else {
            leftButton.visibility = visibility
            val btn: TextView = findViewById(R.id.btn_navbar_back_text)
            btn.visibility = INVISIBLE

        }
    }

    /**
     * Exposes the title view directly, so callers can change it beyond what these setters cover.
     */
    fun getCenterTitleView(): TextView {
        return centerTextView
    }

    companion object {
        private const val TAG = "FocusNavigationBar"
    }

}
