/*
 * Provides a text view that always reports itself focused, so marquee text scrolls without the
 * view holding real focus.
 */
package tech.velvivan.focusnow2.pretask

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class AlwaysMarqueeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) : AppCompatTextView(context, attrs, defStyleAttr) {
    // Always report focus so the marquee keeps scrolling.
    override fun isFocused() = true
}
