/*
 * Base activity that makes the status bar translucent in light mode on creation and keeps at most
 * one session dialog and one loading dialog referenced. Each show call first dismisses or cancels
 * the dialog it replaces and then stores and shows the new one. The three loading overloads repeat
 * the same steps and add a cancelable flag and a cancel listener in turn. dismissAllDialogs closes
 * both kinds.
 */
package tech.velvivan.focusnow2

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.wang.avi.AVLoadingIndicatorView

import tech.velvivan.focusnow2.dialog.LoadingDialog
import tech.velvivan.headbanddemo.R

abstract class BaseActivity : AppCompatActivity() {

    private var sessionDialog: MaterialDialog? = null

    private var loadingDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.translucent(this)
        QMUIStatusBarHelper.setStatusBarLightMode(this)

    }

    /**
     * When hasCancelListener is false, an empty cancel listener is installed, which replaces any
     * cancel listener already set on the dialog.
     */
    fun showSessionDialog(dialog: MaterialDialog, hasCancelListener: Boolean) {
        dismissSessionDialog()
        sessionDialog = dialog
        // window!! throws if the dialog has no window.
        sessionDialog!!.window!!.setBackgroundDrawableResource(R.drawable.bg_dialog)
        if (!hasCancelListener) {
            sessionDialog!!.setOnCancelListener { }
        }
        sessionDialog!!.show()
    }

    /**
     * dismiss session dialog
     */
    fun dismissSessionDialog() {
        // Dismisses only a showing dialog and keeps the reference afterwards, so a later call sees
        // isShowing false and does nothing.
        if (sessionDialog != null && sessionDialog!!.isShowing) {
            sessionDialog!!.dismiss()
        }
    }

    fun showLoadingDialog() {
        // Cancelling a showing loading dialog also fires its cancel listener, so a listener passed
        // to the third overload runs when another loading dialog replaces it.
        loadingDialog?.let {
            if (it.isShowing) {
                loadingDialog?.cancel()
            }
        }
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null) as ViewGroup
        val loadingView = view.getChildAt(0) as AVLoadingIndicatorView
        loadingDialog = LoadingDialog(this)
        loadingDialog!!.window!!.decorView.background = ColorDrawable(Color.TRANSPARENT)
        // The indicator is hidden on dismiss, and smoothToShow is posted to the view's queue so it
        // runs after show() instead of inside this call.
        loadingDialog!!.setOnDismissListener { loadingView.smoothToHide() }
        view.post { loadingView.smoothToShow() }
        loadingDialog!!.show()
    }

    fun showLoadingDialog(cancelable: Boolean) {
        loadingDialog?.let {
            if (it.isShowing) {
                loadingDialog?.cancel()
            }
        }
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null) as ViewGroup
        val loadingView = view.getChildAt(0) as AVLoadingIndicatorView
        loadingDialog = LoadingDialog(this)
        loadingDialog!!.setCancelable(cancelable)
        loadingDialog!!.window!!.decorView.background = ColorDrawable(Color.TRANSPARENT)
        loadingDialog!!.setOnDismissListener { loadingView.smoothToHide() }
        view.post { loadingView.smoothToShow() }
        loadingDialog!!.show()
    }

    /**
     * The cancel listener runs on a user cancel and also when a later showLoadingDialog call
     * cancels this dialog.
     */
    fun showLoadingDialog(cancelable: Boolean, onCancelListener: DialogInterface.OnCancelListener) {
        loadingDialog?.let {
            if (it.isShowing) {
                loadingDialog?.cancel()
            }
        }
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null) as ViewGroup
        val loadingView = view.getChildAt(0) as AVLoadingIndicatorView
        loadingDialog = LoadingDialog(this)
        loadingDialog!!.setCancelable(cancelable)
        loadingDialog!!.setOnCancelListener(onCancelListener)
        loadingDialog!!.window!!.decorView.background = ColorDrawable(Color.TRANSPARENT)
        loadingDialog!!.setOnDismissListener { loadingView.smoothToHide() }
        view.post { loadingView.smoothToShow() }
        loadingDialog!!.show()
    }

    /**
     * Same as showSessionDialog but keeps the dialog's own window background.
     */
    fun showSessionDialogWithoutBg(dialog: MaterialDialog, hasCancelListener: Boolean) {
        dismissSessionDialog()
        sessionDialog = dialog
        if (!hasCancelListener) {
            sessionDialog!!.setOnCancelListener { }
        }
        sessionDialog!!.show()
    }


    /**
     * Closes the loading dialog first, then the session dialog.
     */
    fun dismissAllDialogs() {
        dismissLoadingDialog()
        dismissSessionDialog()
    }

    /**
     * dismiss loading dialog
     */
    fun dismissLoadingDialog() {
        // Unlike dismissSessionDialog, this does not check isShowing first, and the reference is
        // kept after dismiss.
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }
}
