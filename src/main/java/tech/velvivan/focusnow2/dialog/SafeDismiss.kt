/*
 * Dismisses a dialog, logging any exception instead of throwing it.
 */
package tech.velvivan.focusnow2.dialog

import android.app.Dialog
import timber.log.Timber

fun Dialog.safeDismiss() {
    try {
        dismiss()
    } catch (e: Exception) {
        Timber.e(e)
    }
}
