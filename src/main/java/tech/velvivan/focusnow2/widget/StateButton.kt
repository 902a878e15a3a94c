package tech.velvivan.focusnow2.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A button that looks pressed or disabled by fading.
 */
class StateButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        alpha = if (!isEnabled) 0.4f else if (isPressed) 0.7f else 1f
    }
}
