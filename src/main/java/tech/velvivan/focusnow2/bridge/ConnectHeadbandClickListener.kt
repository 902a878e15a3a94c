/*
 * Handles the connect button: with no headband access point found or none selected it shows a
 * toast, otherwise it requests the Wi-Fi and network change permissions and, once granted, resets
 * the retry count and calls connect2Ap. On Flyme or MIUI the call waits for a warning dialog's go
 * button. The permission subscription joins the activity's composite disposable.
 */
package tech.velvivan.focusnow2.bridge

import android.Manifest
import android.app.Dialog
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.qmuiteam.qmui.util.QMUIDeviceHelper
import com.tbruyelle.rxpermissions2.RxPermissions
import tech.velvivan.commonlib.addTo
import tech.velvivan.headbanddemo.R

internal class ConnectHeadbandClickListener(private val activity: BridgeBuilderBuildActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Both early exits dismiss the loading dialog, since no connection attempt follows them.
        if (activity.headbandApList.isEmpty()) {
            activity.dismissLoadingDialog()
            Toast.makeText(activity, activity.getString(R.string.no_configure_headband), Toast.LENGTH_SHORT).show()
            return
        }

        val selected = activity.headbandApSelected

        if (selected == null) {
            activity.dismissLoadingDialog()
            Toast.makeText(activity, activity.getString(R.string.no_configure_headband_select), Toast.LENGTH_SHORT).show()
            return
        }

        val disposable = RxPermissions(activity).request(Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE).subscribe({ aBoolean ->
            if (aBoolean) {
                // Dropping all pending handler work stops delayed tasks, such as the 7000 ms scan
                // timeout, from firing during the connection.
                activity.handler.removeCallbacksAndMessages(null)

                if (QMUIDeviceHelper.isFlyme() || QMUIDeviceHelper.isMIUI()) {
                    val waringDialog = Dialog(activity, R.style.DialogTheme)
                    // Neither a back press nor an outside touch closes the dialog, so only the go
                    // button continues.
                    waringDialog.setCanceledOnTouchOutside(false)
                    waringDialog.setCancelable(false)

                    waringDialog.setContentView(R.layout.focus_dialog_miui_waring)
                    val btnGo = waringDialog.findViewById<TextView>(R.id.btn_go)

                    btnGo.setOnClickListener {
                        waringDialog.dismiss()
                        activity.connect2ApTimes = 0
                        activity.connect2Ap()
                    }

                    waringDialog.show()
                } else {
                    activity.connect2ApTimes = 0
                    activity.connect2Ap()
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.connect_headband_failed_hint), Toast.LENGTH_SHORT).show()
            }
        })

        disposable.addTo(activity.compositeDisposable)
    }
}
