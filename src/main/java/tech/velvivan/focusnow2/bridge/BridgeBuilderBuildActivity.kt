/*
 * Guides the phone through connecting a headband to a home router. The launching intent supplies
 * the target router, its password and a first list of headband access points. The user picks an
 * access point and connect2Ap joins the phone to it. searchHeadband then finds the matching
 * headband, headbandConnectToWiFi sends it the router credentials, and clientConnectToWiFi moves
 * the phone onto the router. Fifteen seconds after the credentials are sent,
 * getFinallyConnectionResult starts confirmation searches. Helper classes such as
 * Connect2ApSuccess and BuildStopListener are handed this activity. All pending work shares one
 * handler, one Wi-Fi receiver and one disposable set, and onDestroy tears these down.
 */
package tech.velvivan.focusnow2.bridge

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.net.wifi.ScanResult
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.github.florent37.viewanimator.ViewAnimator
import io.reactivex.disposables.CompositeDisposable
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.focus_bridge_builder_build_layout.*
import kotlinx.coroutines.launch
import tech.velvivan.commonlib.addTo
import tech.velvivan.commonlib.schedule
import tech.velvivan.commonlib.screenHeight
import tech.velvivan.focusheadband.FocusHeadbandSDK
import tech.velvivan.focusheadband.IFocusHeadband
import tech.velvivan.focusheadband.fusi.FusiFocusHeadband
import tech.velvivan.focusnow2.BaseActivity
import tech.velvivan.focusnow2.bridge.adapter.AvailableHeadbandApsAdapter
import tech.velvivan.focusnow2.bridge.adapter.WiFiWrapper
import tech.velvivan.focusnow2.bridge.data.WifiInfo
import tech.velvivan.focusnow2.bridge.data.encryption
import tech.velvivan.focusnow2.bridge.util.WifiHelper
import tech.velvivan.focusnow2.util.SpanUtils
import tech.velvivan.focusnow2.video.proxyUri
import tech.velvivan.fusi.sdk.FusiHeadband
import tech.velvivan.fusi.sdk.FusiSDK
import tech.velvivan.fusi.sdk.Wifi
import tech.velvivan.headband.deprecated.PreferenceUtil
import tech.velvivan.headband.wifi.WifiController
import tech.velvivan.headband.wifi.listener.WifiConnectListener
import tech.velvivan.headbanddemo.R
import tech.velvivan.videoplayer.IPlayer
import timber.log.Timber
import java.util.ArrayList

class BridgeBuilderBuildActivity : BaseActivity() {

    /**
     * Access points offered to the user. It starts with the intent's list, is rebuilt by
     * convertScanResults2WiFiList after a scan, and showAvailableWifiList may swap an entry to the
     * front.
     */
    internal val headbandApList by lazy { mutableListOf<WifiInfo>() }

    /**
     * Created on first access, which happens in onCreate on the main thread. Every delayed step
     * and retry is posted here, so removeCallbacksAndMessages(null) cancels all of them at once.
     */
    internal val handler by lazy { Handler() }

    private lateinit var targetRouter: WifiInfo

    private lateinit var targetRouterPwd: String

    internal val compositeDisposable = CompositeDisposable()

    private var availableWifiListAdapter: AvailableHeadbandApsAdapter? = null

    /**
     * showAvailableWifiList sets this to the first entry, item clicks change it and clearData
     * resets it to null. connect2Ap and onSearchedHeadbands dereference it with !!, so a selection
     * must exist before they run.
     */
    var headbandApSelected: WifiInfo? = null

    /**
     * Holds the SDK flag's value at creation so that onDestroy can set the flag back to true if it
     * was true.
     */
    private var enableSearchCrimson = false

    /**
     * Set in onPause and read in onResume, so that playback resumes only if it was running when
     * the activity paused.
     */
    private var playReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableSearchCrimson = FocusHeadbandSDK.searchCrimson

        d("onCreate")
        setContentView(R.layout.focus_bridge_builder_build_layout)

        // Both extras are required. A missing router extra fails the non-null cast and ends
        // onCreate with an exception.
        targetRouter = intent.getSerializableExtra("router_target") as WifiInfo
        targetRouterPwd = intent!!.getStringExtra("pwd")

        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra("headband_aps") as ArrayList<WifiInfo>).forEach {
            headbandApList.add(it)
        }

        // The post runs only after onCreate has returned, so initView has already wired the views
        // before the list is shown and the scan starts.
        handler.post(object : Runnable {
            override fun run() {
                showAvailableWifiList()
                showLoadingDialog(true)
                startWiFiScan()
            }
        })

        initView()
    }

    override fun onResume() {
        super.onResume()
        if (playReady) {
            // The stored flag reflects the state at the last pause, so a video that finished
            // before pausing is not restarted here.
            video_view.player.playWhenReady = true
        }
    }

    override fun onPause() {
        super.onPause()
        // Records whether playback should resume in onResume; a completed player is not resumed.
        playReady = video_view.player.playWhenReady && video_view.player.state != IPlayer.STATE_PLAYBACKCOMPLETED
        video_view.player.playWhenReady = false
    }

    private fun initView() {
        val videoPlayer = video_view.player
        // url is resolved once per process and chosen by the SDK flag and the Android version.
        videoPlayer.setDataSource(url.proxyUri())
        // Each completion event is handed to ReplayVisibleConsumer. The subscription joins
        // compositeDisposable, which onDestroy clears.
        videoPlayer.onComplete()
                .schedule()
                .subscribe(ReplayVisibleConsumer(this))
                .addTo(compositeDisposable)
        videoPlayer.playWhenReady = true

        nav_bar_iv_left.setColorFilter(Color.WHITE)
        nav_bar_iv_left.setOnClickListener {
            onBackPressed()
        }

        // Builds a styled tip: a primary-colored hint line, then a line made of two differently
        // colored parts, all at font size 15.
        tv_tip.text = SpanUtils()
                .append(getString(R.string.select_headband_hint))
                    .setFontSize(15, true)
                    .setForegroundColor(resources.getColor(R.color.colorHeadbandPrimaryDark))
                    .appendLine()
                .append(resources.getString(R.string.connect_device_step_2_2))
                    .setForegroundColor(resources.getColor(R.color.focusColor10))
                    .setFontSize(15, true)
                    .append(getString(R.string.to_connect))
                    .setForegroundColor(resources.getColor(R.color.colorTextPrimary))
                    .setFontSize(15, true)
                        .create()

        tv_no_wifi_tip.setOnClickListener {
            showNoHeadbandTipDialog()
        }

        btn_begin.setOnClickListener(ConnectHeadbandClickListener(this))
        btn_refresh.setOnClickListener(SearchHeadbandApClickListener(this))
    }

    private fun showAvailableWifiList() {
        d("Step 2. Fetch available headband wifi list")

        val data = mutableListOf<WiFiWrapper>()

        // Moves the last used device to the front. For example, with [Focus_Now_A1B2,
        // Focus_Now_C3D4] and a stored "C3D4", the two entries swap so C3D4 is preselected. A
        // single-entry list needs no reordering.
        if (headbandApList.size > 1) {
            val info = headbandApList.firstOrNull {
                it.ssid.takeLast(4) == PreferenceUtil.get(
                        this,
                        "last_used_device",
                        ""
                )
            }
            if (info != null) {
                val index = headbandApList.indexOf(info)

                val first = headbandApList[0]
                headbandApList[0] = info
                headbandApList[index] = first
            }
        }

        headbandApList.forEachIndexed { index, item ->
            if (index == 0) {
                data.add(WiFiWrapper(item, true))
                headbandApSelected = item

                // The first entry's last four SSID characters are stored here. Picking another
                // item later changes only the selection, not the stored value.
                PreferenceUtil.put(this@BridgeBuilderBuildActivity, "last_used_device", headbandApSelected!!.ssid.takeLast(4))
            } else {
                data.add(WiFiWrapper(item, false))
            }
        }

        rv_headband_wifi_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val adapter = AvailableHeadbandApsAdapter(
                R.layout.item_available_headband_wifi,
                data, rv_headband_wifi_list
        )
        adapter.setEmptyView(
                R.layout.focus_avalible_headbands_place_holder,
                rv_headband_wifi_list
        )
        d("showAvailableWifiList ap list is $headbandApList")
        adapter.setNewData(data)

        // Keeps a single choice: every flag is cleared, the tapped wrapper is checked, and the
        // whole list is redrawn.
        adapter.setOnItemClickListener { _, _, index ->
            data.forEach {
                it.isChecked = false
            }
            val selection = data[index]
            selection.isChecked = true
            adapter.notifyDataSetChanged()
            headbandApSelected = selection.wifi
        }
        // Kept so that clearData can refresh the list after data is cleared.
        availableWifiListAdapter = adapter
    }

    /**
     * Counts join attempts for the timed retry path. Each attempt increments it, and the retry
     * fires while it is at most 3. So attempts 1 to 4 run six seconds apart, and the check after
     * the fourth shows the error.
     */
    internal var connect2ApTimes = 0

    internal fun connect2Ap() {
        val onApConnected = Connect2ApSuccess(this)

        // The platform reports the SSID wrapped in quotes, e.g. "\"Focus_Now_A1B2\"", so they are
        // stripped before comparing. If the phone is already on the chosen AP, this hands straight
        // to Connect2ApSuccess without connecting again. This is also how a delayed re-entry picks
        // up a join that has succeeded.
        val curSSID = WifiController.wifiManager.connectionInfo.ssid.replace("\"", "", false)
        d("current ssid $curSSID")
        if (curSSID == headbandApSelected?.ssid) {
            onApConnected.invoke()
            return
        }

        connect2ApTimes += 1
        d("Step 3. Connect to AP ${headbandApSelected?.ssid} times $connect2ApTimes")
        showLoadingDialog()
        // Drops any earlier listener before registering one for this SSID that gives up after 6000
        // ms.
        WifiController.clearReceiver()
        val listener = Connect2ApListener(onApConnected)

        WifiController.receiveConnectResults(listener, headbandApSelected!!.ssid, 6000L)
        // Headband access points are joined without a password.
        val isSuccess = WifiController.doConnect(headbandApSelected!!.ssid, headbandApSelected!!.encryption, "")
        // Besides reporting failure, this removes every pending handler callback, which stops
        // further retries.
        val showError = {
            e("join headband ap ${headbandApSelected?.ssid} failed")
            dismissLoadingDialog()
            Toast.makeText(this, getString(R.string.connect_headband_failed_hint), Toast.LENGTH_SHORT).show()
            handler.removeCallbacksAndMessages(null)
        }
        // On Android O and later, a failed doConnect switches to the coroutine join. Only its
        // failure is handled here; success is left to the listener registered above.
        if (!isSuccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lifecycleScope.launch {
                try {
                    val isConnected = WifiHelper.connectToWifi(this@BridgeBuilderBuildActivity, headbandApSelected!!.ssid, "")
                    if (!isConnected) {
                        showError.invoke()
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                    showError.invoke()
                }
            }
        } else {
            // When doConnect succeeded or the device is older than O, the method re-enters after
            // six seconds. This either detects the join or tries again.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    if (connect2ApTimes <= 3) {
                        connect2Ap()
                    } else {
                        showError.invoke()
                    }
                }
            }, 6000)
        }
    }

    internal fun startWiFiScan() {
        val scanWiFi = StartWiFiScanAction(this)
        // If Wi-Fi is off, it is switched on and checked again after two seconds. If it is still
        // off, the loading dialog closes and a permission hint is shown.
        if (!WifiController.isWifiEnabled()) {
            WifiController.enableWiFi()
            handler.postDelayed(object : Runnable {
                override fun run() {
                    if (WifiController.isWifiEnabled()) {
                        scanWiFi.invoke()
                    } else {
                        dismissLoadingDialog()
                        showWaring(getString(R.string.confirm_wifi_permission_hint))
                    }
                }
            }, 2000)
        } else {
            scanWiFi.invoke()
        }
    }

    internal var lastSearchTime = 0L

    /**
     * Copies the platform's scan results. A null or empty result leaves the earlier scanResults,
     * headbandApList and selection untouched.
     */
    internal fun acquireScanResult() {
        d("acquireScanResult")
        val results = WifiController.getScanResults()
        if (results != null && results.isNotEmpty()) {
            clearData()
            results.forEach { scanResult ->
                scanResults.add(scanResult)
                d(scanResult.toString())
            }
        }

    }

    private val scanResults by lazy { mutableListOf<ScanResult>() }

    internal fun filterSupportScanResults() {
        // Only WPA2, WPA or open networks whose SSID starts with "Focus_Now_" are kept, then
        // ordered by ScanLevelComparator.
        val filterResult = scanResults.filter {
            (WifiController.getSecurityMode(it) == WifiController.SecurityMode.WPA2
                    || WifiController.getSecurityMode(it) == WifiController.SecurityMode.OPEN
                    || WifiController.getSecurityMode(it) == WifiController.SecurityMode.WPA)
                    && WifiController.getSsid(it).startsWith("Focus_Now_")
        }
        // Replaces the list contents in place, keeping only the filtered, sorted entries.
        scanResults.clear()
        scanResults.addAll(filterResult.sortedWith(ScanLevelComparator()))
    }

    /**
     * Rebuilds the access point list in the current scanResults order. A missing BSSID becomes an
     * empty string.
     */
    internal fun convertScanResults2WiFiList() {
        d("convertScanResults2WiFiList")
        headbandApList.clear()
        scanResults.forEach {
            val security = WifiController.convertScanResult2WiFiSecurityModel(it)
            val info = WifiInfo(WifiController.getSsid(it), WifiController.getBssid(it) ?: "",
                    it.level, it.frequency, security)
            d(info.toString())
            headbandApList.add(info)
        }
    }

    /**
     * Empties both lists and the selection, then asks the adapter, if one exists, to redraw.
     */
    internal fun clearData() {
        scanResults.clear()
        headbandApList.clear()

        headbandApSelected = null
        availableWifiListAdapter?.notifyDataSetChanged()
    }

    /**
     * Closes the loading dialog and rebuilds the list, which also preselects and stores the first
     * entry.
     */
    internal fun onDataPrepared() {
        dismissLoadingDialog()

        showAvailableWifiList()
    }

    private fun showSnTipDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_sn_tip_dialog, null)
        val dialog = MaterialDialog.Builder(this)
                .customView(view, false)
                .canceledOnTouchOutside(true)
                .cancelable(true)
                .build()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        showSessionDialog(dialog, false)
    }

    private fun showNoHeadbandTipDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_no_headband_found_tip, null)
        val dialog = MaterialDialog.Builder(this)
                .customView(view, false)
                .canceledOnTouchOutside(true)
                .cancelable(true)
                .build()

        // The reset listener receives the dialog as well as the activity.
        view.findViewById<TextView>(R.id.btn_go).setOnClickListener(ResetHeadbandClickListener(this, dialog))
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        showSessionDialog(dialog, false)
    }

    private fun showWaring(reason: String) {
        dismissLoadingDialog()
        Toast.makeText(this, reason, Toast.LENGTH_SHORT).show()
    }

    /**
     * Upper bound on the search rounds in searchHeadband.
     */
    private val maxSearchTimes = 10

    override fun onDestroy() {
        // The player is released before the superclass teardown.
        video_view.player.release()
        super.onDestroy()

        d("onDestroy")

        if (enableSearchCrimson) {
            FocusHeadbandSDK.searchCrimson = true
        }

        // Accessing the lazy animator here creates it if it was never used, then cancels it.
        valueAnimator.cancel()
        handler.removeCallbacksAndMessages(null)
        WifiController.clearReceiver()
        compositeDisposable.clear()
    }

    internal val valueAnimator: ValueAnimator by lazy(ValueAnimatorFactory)

    /**
     * Slides the progress panel up from one screen height below its place to its final position
     * over one second. The touch listener returns true, so touches on the panel are consumed.
     * BuildStopListener handles the end of the animation.
     */
    internal fun build() {
        d("do build")
        ViewAnimator.animate(cs_building)
                .onStart {
                    cs_building.visibility = View.VISIBLE
                    cs_building.setOnTouchListener { _, _ ->
                        true
                    }
                    tv_build_result.text = getString(R.string.wait_configure)
                    pb_building.progressColor = 0xFF4E6C6A.toInt()
                }
                .onStop(BuildStopListener(this))
                .duration(1000L)
                .translationY(this.screenHeight().toFloat(), 0f)
                .start()
        // Removes the receiver left over from the earlier Wi-Fi join.
        WifiController.clearReceiver()
    }

    /**
     * The common failure exit, reached when the search finds no headband or the credential switch
     * fails. It cancels all pending steps and the animator, shows a full red-state bar and failure
     * text, then after 1.5 seconds opens BridgeBuildErrorActivity and finishes.
     */
    internal fun afterCreateConnectionFailed() {
        d("afterCreateConnectionFailed")
        handler.removeCallbacksAndMessages(null)
        valueAnimator.cancel()
        pb_building.progress = 1.0f
        pb_building.progressColor = 0xFF3248
        tv_build_result.text = getString(R.string.configure_failed)
        showLoadingDialog(false)
        handler.postDelayed(object : Runnable {
            override fun run() {
                dismissLoadingDialog()
                handler.removeCallbacksAndMessages(null)
                startActivity(Intent(this@BridgeBuilderBuildActivity, BridgeBuildErrorActivity::class.java))
                finish()
            }
        }, 1500)
    }

    /**
     * Runs up to maxSearchTimes rounds in lifecycleScope, so the loop is cancelled when the
     * activity is destroyed. A round counts as a success only if a returned headband matches the
     * selection. After ten unmatched rounds the flow fails.
     */
    internal fun searchHeadband() {
        lifecycleScope.launch {
            var searchTimes = 0
            var success = false
            while (searchTimes < maxSearchTimes) {
                searchTimes += 1
                d("Step 4. Search headband times $searchTimes for send wifi info.")

                val list = FocusHeadbandSDK.searchHeadbands(this@BridgeBuilderBuildActivity)
                if (list.isNotEmpty()) {
                    success = onSearchedHeadbands(list)
                    if (success) {
                        break
                    }
                }
            }
            if (!success) {
                onSearchHeadbandsError()
            }
        }
    }

    /**
     * Matches by the last four characters, trimmed and upper-cased. For example, the name "Focus
     * A1b2 " gives "A1B2", which equals "A1B2" from the SSID "Focus_Now_a1b2". Only the first
     * match is used.
     */
    private fun onSearchedHeadbands(headbands: List<IFocusHeadband>): Boolean {
        d("onSearchedHeadbands success and headband info is $headbands")
        val headband = headbands.filter {
            val x = it.name!!.trim().takeLast(4).toUpperCase()
            val y = headbandApSelected!!.ssid.trim().takeLast(4).toUpperCase()
            d("x is $x and y is $y")
            x == y
        }.getOrNull(0)
        if (headband == null) {
            e("search headband failed in ap mode")
            return false
        } else {
            // The match must be a FusiFocusHeadband; any other type throws here.
            headband as FusiFocusHeadband
            // Stores a fresh FusiHeadband built from the found device's MAC, name and IP for the
            // later steps.
            this.headband = FusiHeadband.createFusiHeadband(headband.headband.mac, headband.name, headband.headband.ip)
            createConnection()
            return true
        }
    }

    private fun onSearchHeadbandsError() {
        e("onSearchHeadbandsError")
        afterCreateConnectionFailed()
    }

    internal var headband: FusiHeadband? = null

    private fun createConnection() {
        d("create bridge")
        headbandConnectToWiFi()

        // The confirmation is scheduled whatever the switch outcome. afterCreateConnectionFailed
        // clears the handler, which removes it again.
        handler.postDelayed(object : Runnable {
            override fun run() {
                getFinallyConnectionResult()
            }
        }, 15000)
    }

    /**
     * Reset to true before each router join and set to false only by onAuthKeyFailed.
     */
    private var clientPwdIsCorrect = true

    /**
     * Counts confirmation rounds. Each call to getFinallyConnectionResult adds one.
     */
    internal var searchConfirmTimes = 0

    /**
     * Reset before each search and checked five seconds later. A new confirmation round starts
     * only if the flag was set during that window.
     */
    internal var searchConfirmCallbacked = false

    internal fun getFinallyConnectionResult() {
        searchConfirmTimes += 1
        d("Step 7. Get finally connection result searchConfirmTimes $searchConfirmTimes")

        searchConfirmCallbacked = false
        d("getFinallyConnectionResult and confirm times is $searchConfirmTimes")
        WifiController.clearReceiver()
        d("do search method getFinallyConnectionResult")
        FusiSDK.searchHeadbands(HeadbandFoundListener(this),
                ScanErrorLogger)
        d("getFinallyConnectionResult searchConfirmTimes <=10 and searchConfirmCallbacked is false")
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (searchConfirmCallbacked) {
                    searchConfirmCallbacked = false
                    getFinallyConnectionResult()
                }
            }
        }, 5000)
    }

    /**
     * On success the phone itself moves to the router. On failure the whole flow ends through
     * afterCreateConnectionFailed.
     */
    private fun headbandConnectToWiFi() {
        d("headbandConnectToWiFi and targetRouter is $targetRouter ,targetRouterPwd is ***")
        d("Step 5. Send Wi-Fi $targetRouter Password *** to headband ${headband?.name}")
        switchToWifi(targetRouter.convert(), targetRouterPwd, {
            d(" on headband switch wifi success")
            clientConnectToWiFi()
        }, {
            e("headband switch wifi failed")
            afterCreateConnectionFailed()
        })
    }

    /**
     * Only the first attempt is started here. Retries and the final callback are driven by
     * SwitchWifiAction through the shared Ref holders.
     */
    private fun switchToWifi(target: Wifi, pwd: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        // Shared state of the retrying switch action
        val isSwitched = Ref.BooleanRef()
        isSwitched.element = false
        val tryTimes = Ref.IntRef()
        tryTimes.element = 0
        SwitchWifiAction(this, tryTimes, target, pwd, isSwitched, 1, onSuccess, onFailed).invoke()
    }

    /**
     * Kept in a field so the listener passed to WifiController stays referenced by the activity.
     */
    private var listener: WifiConnectListener? = null

    private var clientConnectSuccess = false

    /**
     * The listener only records the outcome in clientConnectSuccess and clientPwdIsCorrect. It
     * clears the receiver after a success or an auth failure.
     */
    private fun clientConnectToWiFi() {
        d("Step 6. Connect to Wi-Fi ${targetRouter.ssid}")
        clientPwdIsCorrect = true
        clientConnectSuccess = false
        listener = object : WifiConnectListener {
            override fun onAuthKeyFailed() {
                d("onAuthKeyFailed")
                clientPwdIsCorrect = false
                clientConnectSuccess = false
                WifiController.clearReceiver()
            }

            override fun onWifiConnectSuccess() {
                d("onWifiConnectSuccess")
                clientConnectSuccess = true
                WifiController.clearReceiver()
            }

            override fun onWifiConnectFailed() {
                d("onWifiConnectFailed")
                clientConnectSuccess = false
            }

            override fun onWifiDisConnected() {
                d("onWifiDisConnected")
                clientConnectSuccess = false
            }

        }
        // The router join times out after 14 seconds.
        WifiController.receiveConnectResults(listener!!, targetRouter.ssid, CLIENT_CONNECT_WIFI_TIMEOUT)
        val isSuccess = WifiController.doConnect(targetRouter.ssid,
                targetRouter.encryption, targetRouterPwd)
        // On Android O and later, a failed doConnect falls back to WifiHelper. A false result or
        // an exception invokes ClientConnectToWiFiCallback.
        if (!isSuccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lifecycleScope.launch {
                try {
                    val success = WifiHelper.connectToWifi(this@BridgeBuilderBuildActivity, targetRouter.ssid, targetRouterPwd)
                    Timber.d("connect to wifi success $success")
                    if (!success) {
                        ClientConnectToWiFiCallback.invoke()
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                    ClientConnectToWiFiCallback.invoke()
                }
            }
        }
    }

    companion object {
        private val TAG = "BridgeBuild"
        private val TASK_TIMEOUT = 60000L
        private val SEARCH_HEADBAND_TIMEOUT = 3000
        private val CLIENT_DELAY_2_CONNECT = 3000L
        private val DELAY_GET_ANALYSIS = 15000L

        private val CLIENT_CONNECT_WIFI_TIMEOUT = 14000L

        /**
         * Chooses one of four videos by the SDK flag and by whether the device runs API 25 or
         * later. Being lazy, the choice is fixed at first access, so later flag changes do not
         * affect it.
         */
        val url: String by lazy {
            if (FocusHeadbandSDK.searchCrimson)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                    "https://media.example/focus_now/v2/connect_device_step_3_1.mp4"
                else "https://media.example/focus_now/v1/connect_device_step_3_1.mp4"
            else
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                    "https://media.example/focus_now/v2/connect_device_step_3_0.mp4"
                else "https://media.example/focus_now/v1/connect_device_step_3_0.mp4"
        }
    }
}
