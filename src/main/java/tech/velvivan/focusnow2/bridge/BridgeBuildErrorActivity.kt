/*
 * Failure screen shown when the bridge setup fails. It lists three likely causes in an expandable
 * list, each with one hint line, and only one cause can be expanded at a time. Below the list are
 * contact hints. The close button returns to the root screen through HeadbandSetup.backToRoot. The
 * retry button replaces this screen with InstallElectrodeActivity so the user can start again.
 */
package tech.velvivan.focusnow2.bridge

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.android.synthetic.main.fragement_bridge_error.*
import tech.velvivan.HeadbandSetup
import tech.velvivan.focusnow2.BaseActivity
import tech.velvivan.focusnow2.bridge.adapter.BridgeExpandableAdapter
import tech.velvivan.focusnow2.pretask.InstallElectrodeActivity
import tech.velvivan.focusnow2.util.SpanUtils
import tech.velvivan.focusnow2.widget.FocusNavigationBar
import tech.velvivan.focusnow2.widget.StateButton
import tech.velvivan.headbanddemo.R

/**
 * 错误提示页面
 *
 */
class BridgeBuildErrorActivity : BaseActivity() {

    /**
     * Index of the group that is currently open, or -1 while no group has been expanded yet.
     */
    private var preExpendIndex = -1

    companion object {
        private val TAG = "BridgeBuildError"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragement_bridge_error)

        nav_bar.replaceLeftButton(R.drawable.focus_ic_close, View.OnClickListener { HeadbandSetup.backToRoot(this@BridgeBuildErrorActivity) })
        // A HashMap does not keep insertion order, so the order of the three groups follows the
        // hashing of the localized title strings rather than the order written here.
        expand_lv.setAdapter(BridgeExpandableAdapter(this, hashMapOf<String, List<String>>().apply {
            this[getString(R.string.phone_not_connected)] = listOf(getString(R.string.check_phone_connection_hint))
            this[getString(R.string.wifi_password_error)] = listOf(getString(R.string.password_format_error_hint))
            this[getString(R.string.headband_exception)] = listOf(getString(R.string.headband_exception_hint))
        }))
        expand_lv.setGroupIndicator(null)
        expand_lv.setChildIndicator(null)

        // Keeps the list to one open group. Expanding group 0 first only stores 0. Expanding group
        // 2 afterwards collapses group 0 and stores 2. Re-expanding the stored group collapses
        // nothing.
        expand_lv.setOnGroupExpandListener { groupPosition ->
            if (preExpendIndex < 0) {
                preExpendIndex = groupPosition
                return@setOnGroupExpandListener
            }
            if (groupPosition != preExpendIndex) {
                expand_lv.collapseGroup(preExpendIndex)
                preExpendIndex = groupPosition
            }
        }

        // Joins the four hint strings into one span, with a line break after each of the first
        // three.
        val spannableStringBuilder = SpanUtils()
            .append(getString(R.string.send_email_hint)).appendLine()
            .append(getString(R.string.send_email_hint1)).appendLine()
            .append(getString(R.string.send_email_hint2)).appendLine()
            .append(getString(R.string.send_email_hint3)).create()
        tv_tip.text = spannableStringBuilder

        // Finishes this screen before opening the electrode step, so going back from there skips
        // the error page.
        retry.setOnClickListener {
            finish()
            startActivity(Intent(this, InstallElectrodeActivity::class.java))
        }
    }

    /**
     * Builds a dialog that is cancelable by tapping outside it and shows it through
     * showSessionDialog. Its go button closes all dialogs, opens the electrode step and finishes
     * this screen. The window background is made transparent so only the custom layout is visible.
     */
    private fun showRetryTipDialog() {
        val inflateView = LayoutInflater.from(this).inflate(R.layout.dialog_no_headband_found_tip, null)
        val builder = MaterialDialog.Builder(this)
            .customView(inflateView, false)
            .cancelable(true)
            .canceledOnTouchOutside(true)
        val dialog = builder.build()
        var btnGo: TextView = inflateView.findViewById(R.id.btn_go)
        btnGo.setOnClickListener {
            dismissAllDialogs()
            startActivity(Intent(this, InstallElectrodeActivity::class.java))

            finish()
        }
        dialog?.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        showSessionDialog(dialog, false)
    }

    /**
     * Closes any dialog still open after the superclass teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissAllDialogs()
    }

}
