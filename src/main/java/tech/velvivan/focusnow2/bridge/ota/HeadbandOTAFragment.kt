/*
 * Shows a pending firmware update for the connected headband and runs it from a single progress
 * ring. onViewCreated reads the "upgrade" entity, then fills in the device name, Wi-Fi SSID,
 * version, changelog and tips. Tapping the ring, if no task is running and the battery is above
 * 0.4, opens a warning dialog. Confirming the dialog either reuses a firmware file already in
 * filesDir or downloads one with OkGo and checks its MD5. Either way the firmware bytes reach
 * startOtaUpgrade, which maps the headband's update stages onto the ring. remoteTaskWorking blocks
 * repeated starts, and isUpgrading is true only while updateFirmware is in flight.
 */
package tech.velvivan.focusnow2.bridge.ota

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.lzy.okgo.request.base.Request

import java.io.File

import kotlinx.android.synthetic.main.dialog_ota_upgrade_warning.view.*
import kotlinx.android.synthetic.main.fragment_device_ota.*

import tech.velvivan.focusheadband.fusi.FusiFocusHeadband
import tech.velvivan.focusnow2.BaseFragment
import tech.velvivan.focusnow2.bridge.HeadbandDetailActivity
import tech.velvivan.focusnow2.util.FileUtil
import tech.velvivan.focusnow2.util.Md5Util
import tech.velvivan.focusnow2.util.SpanUtils
import tech.velvivan.fusi.sdk.FirmwareUpdateStatus
import tech.velvivan.fusi.sdk.FusiHeadbandError
import tech.velvivan.fusi.sdk.OnFirmwareUpdateListener
import tech.velvivan.headband.HeadbandManager
import tech.velvivan.headband.wifi.WifiController
import tech.velvivan.headbanddemo.R

class HeadbandOTAFragment : BaseFragment() {

    private val hostActivity by lazy { activity as HeadbandDetailActivity }
    private val deviceMac: String by lazy { arguments!!.getString("mac") ?: "" }
    /**
     * Null when HeadbandManager.headband is not a FusiFocusHeadband; setupDisplay dereferences it
     * with !!, so the screen needs that headband type to open.
     */
    private val headbandDevice by lazy {
        val headband = HeadbandManager.headband
        (headband as? FusiFocusHeadband)?.headband
    }

    /**
     * Read from the "isFailSafeMode" argument, defaulting to false. When no local firmware file
     * exists, true makes the dialog show a reboot hint instead of downloading.
     */
    private var isFailSafeMode: Boolean = false
    /**
     * Set true when startOtaUpgrade begins and false on stage 4 or on an update error; it is
     * public so code outside the fragment can read it.
     */
    var isUpgrading: Boolean = false
    /**
     * While true, taps on the progress ring are ignored. It is cleared by cancelling the dialog, a
     * download error, a failed MD5 check, or an update error.
     */
    private var remoteTaskWorking = false
    /**
     * Supplies version, changes, location and md5. It is assigned in onViewCreated, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var upgradeBean: ResponseFWChangeLogEntity

    companion object {
        private const val TAG = "HeadbandOTAFragment"
        /**
         * The bundle is read as arguments: "upgrade" (a serializable ResponseFWChangeLogEntity,
         * required), "isFailSafeMode" and "mac".
         */
        fun newInstance(bundle: Bundle?): HeadbandOTAFragment {
            val fragment = HeadbandOTAFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_device_ota
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hostActivity.setupNav()
        // Must run before setupDisplay, which reads upgradeBean.version and changes.
        this.upgradeBean = arguments!!.getSerializable("upgrade") as ResponseFWChangeLogEntity
        setupDisplay()
        isFailSafeMode = arguments!!.getBoolean("isFailSafeMode", false)
    }


    /**
     * The device label keeps the last four characters of the headband name; for example
     * "Headband_A1B2" becomes "Focus_Zen_A1B2", and a name shorter than four characters makes
     * substring throw. WifiManager reports the SSID wrapped in double quotes, so the quotes are
     * stripped.
     */
    @SuppressLint("SetTextI18n")
    private fun setupDisplay() {
        // display device name
        tv_device_name.text = "Focus_Zen_${(headbandDevice!!.name.substring(headbandDevice!!.name.length - 4, headbandDevice!!.name.length))}"
        // display wifi connected
        tv_ssid.text = WifiController.wifiManager.connectionInfo.ssid.replace("\"", "")
        // display upgrade version
        tv_fw_version.text = upgradeBean.version

        setupUpgradeDetail()
        setupTips()
        setupInitialBottomDisplay()
    }

    private fun setupUpgradeDetail() {
        tv_version_changelog.text = upgradeBean.changes
    }

    private fun setupTips() {
        val stringBuilder = SpanUtils()
        stringBuilder.appendLine(getString(R.string.ota_update_hint1))
        stringBuilder.appendLine(getString(R.string.ota_update_hint2))
        stringBuilder.appendLine(getString(R.string.ota_update_hint3))
        stringBuilder.appendLine(getString(R.string.ota_update_hint4))
        stringBuilder.append(getString(R.string.how_to_do_when_ota_update_failed))
        stringBuilder.setForegroundColor(ContextCompat.getColor(hostActivity, R.color.colorHeadbandAccent))
        tv_upgrade_tips.text = stringBuilder.create()
    }

    /**
     * Puts the bottom area back to its idle state, a full accent-coloured ring that starts the
     * flow when tapped. It runs on first display and again after a download error, an MD5 mismatch
     * or an update error, and each call replaces the previous click listener.
     */
    internal fun setupInitialBottomDisplay() {
        cs_headband_upgrade_bottom.visibility = View.VISIBLE
        headband_detail_upgrade_progressbar.apply {
            setProgress(1.0)
            setOuterColor(ContextCompat.getColor(hostActivity, R.color.colorHeadbandAccent))
            setInnerColor(ContextCompat.getColor(hostActivity, R.color.colorHeadbandAccent))

            setOnClickListener {
                if (!remoteTaskWorking) {
                    // A level at or below 0.4 blocks the start with a toast; for example 0.4 is
                    // blocked and 0.41 passes. A null level skips the check.
                    headbandDevice?.batteryLevel?.takeIf {
                        it <= 0.4
                    }?.let {
                        Toast.makeText(hostActivity.applicationContext, context.getString(R.string.ota_upgrade_low_power_hint), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // Set before the dialog opens, so a second tap cannot open another dialog;
                    // cancelling the dialog clears it.
                    remoteTaskWorking = true

                    showWaringDialog()
                }
            }
        }
    }

    /**
     * The begin button dismisses the session dialog and checks the battery again. It then looks
     * for a stored firmware file: if one is found it is flashed directly, otherwise the firmware
     * is downloaded, unless fail-safe mode is on.
     */
    internal fun showWaringDialog() {

        val layout = LayoutInflater.from(hostActivity).inflate(R.layout.dialog_ota_upgrade_warning, null)
        val spanStringBuilder = SpanUtils()
        spanStringBuilder.appendLine(getString(R.string.firmward_upgrade_duration))
        spanStringBuilder.appendLine()
        spanStringBuilder.appendLine(getString(R.string.confirm_headband_power))
        spanStringBuilder.appendLine()
        spanStringBuilder.append(getString(R.string.upgrading_hint))
        spanStringBuilder.appendLine()
        layout.tv_tips.text = spanStringBuilder.create()
        layout.stn_begin.setOnClickListener {
            hostActivity.dismissSessionDialog()
            headbandDevice?.run {
                // This check uses strictly below 0.4, so exactly 0.4 passes here. A low level
                // returns without a toast.
                batteryLevel?.takeIf { it < 0.4 }?.let { return@setOnClickListener }

                // check if have otaFirmware. if ota firmware had been download, start upgrade, or start download
                val files = hostActivity.filesDir.listFiles()
                // Ends up with the last non-directory file, in listFiles order, whose name ends in
                // "c.ota". A download is saved as "<version>.ota", so it matches only when the
                // version string ends in "c".
                var file: File? = null
                if (files != null && files.isNotEmpty()) {
                    for (item in files) {
                        if (!item.isDirectory) {
                            if (item.name.endsWith("c.ota")) {
                                file = item
                            }
                        }
                    }
                }
                if (file != null) {
                    tv_top_tip.run {
                        visibility = View.VISIBLE
                        text = context.getString(R.string.firmward_upgrading)
                    }
                    tv_center_tip.run {
                        visibility = View.VISIBLE
                        text = "0%"
                    }
                    headband_detail_upgrade_progressbar.visibility = View.VISIBLE
                    headband_detail_upgrade_progressbar.run {
                        setProgressWithoutColor(0.0)
                        setInnerColor(ContextCompat.getColor(hostActivity, R.color.colorHeadbandAccent))
                        setOuterColor(ContextCompat.getColor(hostActivity, R.color.colorProcessBaseLight))
                    }
                    // get bytearray from file
                    file?.let { FileUtil.getBytesByFile(it) }?.run {
                        // Runs only if FileUtil returns bytes; a null result starts nothing.
                        startOtaUpgrade(this)
                    }
                } else {
                    if (isFailSafeMode) {
                        Toast.makeText(hostActivity.applicationContext, getString(R.string.disconnect_headband_and_reboot_hint), Toast.LENGTH_SHORT).show()
                    } else {
                        startDownLoad()
                    }
                }
            }
        }
        val dialog = MaterialDialog.Builder(hostActivity)
                .customView(layout, false)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .build()
        // The transparent window background lets the custom layout draw its own background.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Cancelling, by back press or by a touch outside (both enabled above), lets the ring
        // accept taps again.
        dialog.setOnCancelListener {
            remoteTaskWorking = false
        }
        hostActivity.showSessionDialogWithoutBg(dialog, true)
    }

    /**
     * FileCallback saves the download into filesDir as "<version>.ota". onStart switches the tips
     * to downloading, downloadProgress advances the ring, and onSuccess verifies the MD5 before
     * flashing. onError returns the ring to idle.
     */
    private fun startDownLoad() {
        OkGo.get<File>(upgradeBean.location).execute(object : FileCallback(hostActivity.filesDir.absolutePath, "${upgradeBean.version}.ota") {
            override fun onSuccess(response: Response<File>) {
                Log.i(TAG, "down load success")
                response.body()?.let {
                    // The expected md5 is uppercased before comparing, so it matches when Md5Util
                    // returns uppercase hex. md5!! throws if the entity has no md5.
                    if (upgradeBean.md5!!.uppercase() == Md5Util.getFileMD5(it)) {
                        FileUtil.getBytesByFile(it)?.let {
                            tv_top_tip.run {
                                visibility = View.VISIBLE
                                text = getString(R.string.firmward_upgrading)
                            }
                            tv_center_tip.run {
                                visibility = View.VISIBLE
                                text = "0%"
                            }
                            headband_detail_upgrade_progressbar.visibility = View.VISIBLE
                            headband_detail_upgrade_progressbar.run {
                                setProgressWithoutColor(0.0)
                                setInnerColor(ContextCompat.getColor(hostActivity, R.color.colorHeadbandAccent))
                                setOuterColor(ContextCompat.getColor(hostActivity, R.color.colorProcessBaseLight))
                            }
                            startOtaUpgrade(it)
                        }
                    } else {
                        tv_top_tip.run {
                            visibility = View.VISIBLE
                            text = context.getString(R.string.firmward_check_failed)
                        }
                        tv_center_tip.run {
                            visibility = View.VISIBLE
                            text = context.getString(R.string.upgrade_again)
                        }
                        // On a mismatch the ring goes back to idle and the task flag is cleared,
                        // so the user can tap to try again.
                        setupInitialBottomDisplay()
                        remoteTaskWorking = false
                    }
                }
            }

            override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                cs_headband_upgrade_bottom.visibility = View.VISIBLE
                tv_top_tip.run {
                    visibility = View.VISIBLE
                    text = context.getString(R.string.firmward_downloading)
                }
                tv_center_tip.run {
                    visibility = View.VISIBLE
                    text = "0%"
                }
                headband_detail_upgrade_progressbar.visibility = View.VISIBLE
            }

            override fun onError(response: Response<File>) {
                tv_top_tip.run {
                    visibility = View.VISIBLE
                    text = context.getString(R.string.firmward_download_failed)
                }
                // Hides the failure text after one second; onDestroy removes this callback if it
                // is still pending.
                handler.postDelayed({
                    tv_top_tip.visibility = View.INVISIBLE
                }, 1000L)
                tv_center_tip.run {
                    visibility = View.VISIBLE
                    text = getString(R.string.upgrade_again)
                }
                setupInitialBottomDisplay()
                remoteTaskWorking = false
            }

            override fun downloadProgress(progress: Progress?) {
                Log.i(TAG, "downloadProgress is $progress")
                // Progress fraction runs from 0 to 1 and is rounded to the nearest percent; for
                // example 0.456 gives 45.6 + 0.5 = 46.1, which shows as 46%.
                if (progress?.status == Progress.LOADING) {
                    tv_center_tip.text = "${(progress.fraction * 100 + 0.5).toInt()}%"
                    headband_detail_upgrade_progressbar.run {
                        setProgressWithoutColor(progress.fraction.toDouble())
                        setInnerColor(ContextCompat.getColor(hostActivity, R.color.colorHeadbandAccent))
                        setOuterColor(ContextCompat.getColor(hostActivity, R.color.colorProcessBaseLight))
                    }
                }
            }
        })
    }

    /**
     * Hands the bytes to the headband SDK and reflects its callbacks in the UI. The UI work of
     * each callback is posted through runOnUiThread. Stage 3 updates progress, stage 4 finishes
     * the host activity, and other stages are only logged.
     */
    internal fun startOtaUpgrade(firmwareBytes: ByteArray) {
        Log.i(TAG, "startOtaUpgrade")
        tv_top_tip.text = ""
        isUpgrading = true
        headbandDevice?.updateFirmware(firmwareBytes, object : OnFirmwareUpdateListener {
            override fun onUpdate(status: FirmwareUpdateStatus?) {
                status?.let {
                    Log.i(TAG, "oat upgrading and state is ${status.stage}")
                    hostActivity.runOnUiThread {
                        // Set again on every update, so the ring stays locked during flashing even
                        // if the dialog was cancelled before this point.
                        remoteTaskWorking = true

                        // stage 3: firmware is being written, show its progress
                        if (status.stage == 3) {
                            Log.i(TAG, "startOtaUpgrade and progress is ${status.progress}")
                            val progress = status.progress.toDouble()
                            // Stage 3 progress is a percentage; for example 37.6 shows "38%" and
                            // sets the ring to 0.376. Dividing the Double by 100F gives a Double.
                            tv_center_tip.text = "${(progress + 0.5).toInt()}%"
                            tv_top_tip.text = getString(R.string.firmward_upgrading)
                            headband_detail_upgrade_progressbar.run {
                                setProgressWithoutColor(progress / 100F)
                                setInnerColor(ContextCompat.getColor(hostActivity, R.color.colorHeadbandAccent))
                                setOuterColor(ContextCompat.getColor(hostActivity, R.color.colorProcessBaseLight))
                            }
                        }

                        // stage 4: update finished
                        if (status.stage == 4) {
                            Toast.makeText(hostActivity, getString(R.string.upgrade_success), Toast.LENGTH_SHORT).show()
                            isUpgrading = false
                            // Closing the host activity on success also removes this fragment.
                            hostActivity.finish()
                        }
                    }
                }
            }

            override fun onError(error: FusiHeadbandError?) {
                hostActivity.runOnUiThread {
                    tv_top_tip.run {
                        visibility = View.VISIBLE
                        error?.run {
                            // A null error leaves the top tip with its previous text: either the
                            // empty string set when the update began or the upgrading message.
                            text = error.message
                        }
                    }
                    tv_center_tip.run {
                        visibility = View.VISIBLE
                        text = getString(R.string.upgrade_again)
                    }
                    setupInitialBottomDisplay()
                    // Cleared on the UI thread, after any onUpdate block queued before this error.
                    remoteTaskWorking = false
                    isUpgrading = false
                }
            }
        })

    }

    /**
     * Removes the pending one-second hide posted by onError before the view goes away.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Created lazily on first use, with the no-argument constructor binding it to the looper of
     * the thread that creates it.
     */
    private val handler: Handler by lazy { Handler() }
}
