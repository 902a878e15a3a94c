/*
 * Shows a non-cancelable dialog whose image spins continuously, one turn every 2000 ms. The
 * animation starts at construction and is cancelled on dismiss.
 */
package tech.velvivan.focusnow2.dialog

import android.animation.ObjectAnimator
import android.content.Context
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import tech.velvivan.headbanddemo.R
import android.app.Dialog

class LoadingDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    init {
        setContentView(R.layout.focus_loading_dialog)
        val loading = findViewById<AppCompatImageView>(R.id.iv_loading)
        // Ends at 359 rather than 360, so the repeat does not show the same angle twice.
        val objectAnimator = ObjectAnimator.ofFloat(loading, "rotation", 0f, 359f).apply {
            repeatCount = ObjectAnimator.INFINITE
            duration = 2000
            interpolator = LinearInterpolator()
            start()
        }
        setOnDismissListener {
            objectAnimator.cancel()
        }
        // Back presses cannot close it, so it stays until dismissed from code.
        this.setCancelable(false)
    }
}
