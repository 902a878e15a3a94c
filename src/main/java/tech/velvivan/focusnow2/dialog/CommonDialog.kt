/*
 * Builds a two-button dialog through chained setters that each return the same dialog. Both
 * buttons dismiss by default, and leftAction or rightAction replaces that listener with one that
 * runs the given action and then dismisses. Title and content text are set in place. leftAction
 * also makes the left button and its divider visible.
 */
package tech.velvivan.focusnow2.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import tech.velvivan.headbanddemo.R

class CommonDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    init {
        setContentView(R.layout.focus_common_dialog)

        // Default listeners close the dialog even when no action is attached to a button.
        findViewById<TextView>(R.id.tv_left).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_right).setOnClickListener { dismiss() }
    }

    fun titleText(@StringRes res: Int): CommonDialog {
        findViewById<TextView>(R.id.tv_title).apply {
            // The title view is made visible whenever a title is set, in both overloads.
            visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_title).setText(res)
        }

        return this
    }

    fun titleText(str: CharSequence): CommonDialog {
        findViewById<TextView>(R.id.tv_title).apply {
            visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_title).text = str
        }
        return this
    }

    fun content(@StringRes res: Int): CommonDialog {
        findViewById<TextView>(R.id.tv_content).setText(res)
        return this
    }

    fun content(str: CharSequence): CommonDialog {
        findViewById<TextView>(R.id.tv_content).text = str
        return this
    }

    fun leftAction(@StringRes res: Int, action: () -> Unit): CommonDialog {
        // Showing the left button also shows the divider, so the two stay in step.
        leftButtonEnable(true)
        return setAction(findViewById(R.id.tv_left), res, action)
    }

    fun leftAction(str: CharSequence, action: () -> Unit): CommonDialog {
        leftButtonEnable(true)
        return setAction(findViewById(R.id.tv_left), str, action)
    }

    fun rightAction(@StringRes res: Int, action: () -> Unit): CommonDialog {
        return setAction(findViewById(R.id.tv_right), res, action)
    }

    fun rightAction(str: CharSequence, action: () -> Unit): CommonDialog {
        return setAction(findViewById(R.id.tv_right), str, action)
    }

    private fun leftButtonEnable(enable: Boolean) {
        findViewById<TextView>(R.id.tv_left).visibility = if (enable) View.VISIBLE else View.GONE
        findViewById<View>(R.id.divider).visibility = if (enable) View.VISIBLE else View.GONE
    }

    /**
     * Resolves the string resource through the dialog's context, then uses the text overload.
     */
    private fun setAction(view: TextView, @StringRes res: Int, action: () -> Unit): CommonDialog {
        return setAction(view, context.getString(res), action)
    }

    private fun setAction(view: TextView, res: CharSequence, action: () -> Unit): CommonDialog {
        // The final let returns the dialog instead of the view, which keeps calls chainable.
        return view.apply {
            text = res
            setOnClickListener {
                action()
                // The action runs before dismiss, while the dialog is still showing.
                dismiss()
            }
        }.let { this }
    }
}
