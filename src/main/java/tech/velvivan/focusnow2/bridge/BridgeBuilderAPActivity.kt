/*
 * Lets the user choose the home Wi-Fi that the headband will join. A scan is split into headband
 * access points, whose SSID starts with "Focus_Now_", and home networks, which are every other
 * non-blank SSID. The shared lists feed a popup picker. The scan listener runs acquireScanResult,
 * filterSupportScanResults, convertScanResults2WiFiList and onDataPrepared in that order, and each
 * step reads what the previous one filled. On next, a typed password is saved per SSID in
 * preferences. After loadResource completes, BridgeBuilderBuildActivity starts with the chosen
 * router, the password and the headband access points.
 */
package tech.velvivan.focusnow2.bridge

import android.content.Intent
import android.net.wifi.ScanResult
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.Toast
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.github.florent37.viewanimator.AnimationBuilder
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.focus_bridge_builder_ap_layout.*
import tech.velvivan.commonlib.dp2px
import tech.velvivan.commonlib.screenHeight
import tech.velvivan.focusnow2.BaseActivity
import tech.velvivan.focusnow2.bridge.adapter.AvailableWifiListAdapter
import tech.velvivan.focusnow2.bridge.data.WifiInfo
import tech.velvivan.focusnow2.pretask.loadResource
import tech.velvivan.focusnow2.util.PopupWindowHelper
import tech.velvivan.headband.deprecated.PreferenceUtil
import tech.velvivan.headband.appContext
import tech.velvivan.headband.wifi.WifiController
import tech.velvivan.headband.wifi.listener.WifiScanListener
import tech.velvivan.headbanddemo.R
import tech.velvivan.focusnow2.bridge.data.encryption
import timber.log.Timber

/**
 * Log tag shared by the d and e helpers below, which send Timber output for this flow under one
 * tag.
 */
const val TAG = "Configure"

fun d(log: String) {
    Timber.tag(TAG).d(log)
}

fun e(log: String) {
    Timber.tag(TAG).e(log)
}

/**
 * A network counts as usable only when its frequency lies in 2401..2499 MHz, the 2.4 GHz band, and
 * its security mode is WPA2, OPEN or WPA. For example, a WPA2 network at 5180 MHz is rejected,
 * while the same network at 2437 MHz is accepted.
 */
fun WifiInfo.valid(): Boolean {
    return encryption.let {
        (frequency in (2401..2499)) && ((WifiController.getSecurityMode(it) == WifiController.SecurityMode.WPA2) ||
                (WifiController.getSecurityMode(it) == WifiController.SecurityMode.OPEN) ||
                (WifiController.getSecurityMode(it) == WifiController.SecurityMode.WPA))
    }
}

class BridgeBuilderAPActivity : BaseActivity() {

    private var popupWindow: PopupWindow? = null
    private val scanResults: MutableList<ScanResult> by lazy{ArrayList<ScanResult>()}
    private val homeWiFiList: MutableList<WifiInfo>  by lazy {ArrayList<WifiInfo>()}
    internal val headbandAps: MutableList<WifiInfo> by lazy {ArrayList<WifiInfo>()}
    private val handler: Handler by lazy {Handler()}

    /**
     * Both animators set isDropdown when they start rather than when they end. The down animator
     * turns the arrow from 0 to 90 degrees, and the up animator turns it back.
     */
    private val dropDownAnimator:AnimationBuilder by lazy {
        ViewAnimator.animate(iv_img).onStart(object : AnimationListener.Start{
            override fun onStart() {
                isDropdown = true
            }
        }).duration(200).rotation(0f,90f)
    }
    private val dropUpAnimator:AnimationBuilder by lazy {
        ViewAnimator.animate(iv_img).duration(200).onStart(object : AnimationListener.Start{
            override fun onStart() {
                isDropdown = false
            }
        }).rotation(90f,0f)
    }

    /**
     * Setting a network also updates the password field. The field is hidden for null or for the
     * exact encryption string "OPEN,NONE" and shown for anything else. The next button checks that
     * same string.
     */
    internal var homeWifiSelected : WifiInfo? = null
        private set(value) {
            field = value
            field?.apply {
                if (field!!.encryption != "OPEN,NONE") {
                    et_pwd.visibility = View.VISIBLE
                }else{
                    et_pwd.visibility = View.GONE
                }
            }?: let {
                et_pwd.visibility = View.GONE
            }
        }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_bridge_builder_ap_layout)
        initView()

        // Posting the scan defers it until onCreate has returned and the views are laid out.
        // showAvailableWifiList later reads the field's size and position on screen.
        handler.post {
            showLoadingDialog(true) {  }
            startWiFiScan()
        }
    }

    private var isDropdown = false

    private fun initView() {
        
        setupNav()

        // Ignored while the list is dropped down, so a second tap does not stack popups.
        cs_wifi_name.setOnClickListener {
            if (!isDropdown){
                showAvailableWifiList()
            }
        }

        btn_next.setOnClickListener {
            homeWifiSelected ?: run {
                val reason = getString(R.string.check_no_available_network)
                showWaring(reason)
                return@setOnClickListener
            }

            // An open network goes straight on with an empty password. The bundle keys
            // "router_target", "pwd" and "headband_aps" must match what BridgeBuilderBuildActivity
            // reads.
            if (homeWifiSelected!!.encryption == "OPEN,NONE") {
                loadResource(BridgeBuilderBuildActivity.url) {
                    Intent(this, BridgeBuilderBuildActivity::class.java).apply {
                        val bundle = Bundle()
                        bundle.putSerializable("router_target", homeWifiSelected)
                        bundle.putString("pwd", "")
                        val wifis = ArrayList<WifiInfo>()
                        // Copied into an ArrayList so that putSerializable gets a Serializable
                        // value.
                        wifis.addAll(headbandAps.toList())
                        bundle.putSerializable("headband_aps", wifis)
                        putExtras(bundle)
                        startActivity(this)
                    }
                }
            }else{ //verify password.
                val pwd = et_pwd.text.toString().trim()
                d("prepare for next step")
                if (TextUtils.isEmpty(pwd)) { //show error message.
                    showWaring(getString(R.string.please_input_password))
                    return@setOnClickListener
                }
                // Passwords are kept as a JSON object mapping SSID to password. A new password for
                // the same SSID overwrites the older one, and this happens before the next screen
                // opens.
                val config = PreferenceUtil.get(applicationContext, "ap_config", "") as String
                // An empty preference, or a parse that returns null, starts from a new object.
                val objects = if (TextUtils.isEmpty(config)) JSONObject() else JSON.parseObject(config) ?: JSONObject()
                objects[homeWifiSelected!!.ssid] = pwd
                PreferenceUtil.put(applicationContext, "ap_config", objects.toJSONString())
                loadResource(BridgeBuilderBuildActivity.url, false) {
                    Intent(this, BridgeBuilderBuildActivity::class.java).apply {
                        val bundle = Bundle()
                        bundle.putString("pwd", et_pwd.text.toString().trim())
                        bundle.putSerializable("router_target", homeWifiSelected)
                        val wifis = ArrayList<WifiInfo>()
                        wifis.addAll(headbandAps.toList())
                        bundle.putSerializable("headband_aps", wifis)
                        putExtras(bundle)
                        startActivity(this)
                    }
                }
            }
        }

    }

    /**
     * The refresh text reruns the same scan as onCreate, with a cancelable loading dialog.
     */
    private fun setupNav() {
        nav_bar.apply {
            setLeftButtonOnClickListener { finish() }
            setRightTextClickable(true)
            setRightButtonTextStyle(R.color.focusColorPrimary, 15f)
            setRightButtonToText(context.getString(R.string.refresh_network)) {
                showLoadingDialog(true) {  }
                startWiFiScan()
            }
        }
    }

    /**
     * Resets the scan and home lists and the selection. Through the setter this also hides the
     * password field. headbandAps is rebuilt separately by filterSupportScanResults.
     */
    private fun clearData() {
        scanResults.clear()
        homeWiFiList.clear()
        homeWifiSelected = null
        tv_wifi.text = "WiFi"
        et_pwd.setText("")
    }

    
    private fun startWiFiScan() {
        d("wifi scan begin ")
        WifiController.apply {
            // Clearing first leaves only one listener registered. Clearing again inside the
            // callback makes it handle a single scan result.
            clearReceiver()
            receiveScanResults(object : WifiScanListener {
                override fun onScanResultReady() {
                    d("onScanResultReady")
                    clearReceiver()
                    dismissLoadingDialog()
                    acquireScanResult()
                    filterSupportScanResults()
                    convertScanResults2WiFiList()
                    onDataPrepared()
                }

            })
            startScan()
        }
    }

    /**
     * The local scanResults shadows the field. Only a non-null, non-empty result replaces the old
     * data. An empty scan keeps the previous lists and selection.
     */
    internal fun acquireScanResult() {
        d("acquireScanResult")
        val  scanResults = WifiController.getScanResults()
        scanResults?.apply {
            if (!this.isEmpty()) {
                clearData()
                forEach {
                    this@BridgeBuilderAPActivity.scanResults.add(it)
                    d(it.toString())
                }
            }
        }
    }

    /**
     * Headband access points must use WPA2, OPEN or WPA and carry the "Focus_Now_" prefix.
     * Frequency is not checked here, unlike in valid().
     */
    internal fun filterSupportScanResults() {
        d("filterSupportScanResults")
        val toList = scanResults.filter {
             (WifiController.getSecurityMode(it) == WifiController.SecurityMode.WPA2 || WifiController.getSecurityMode(
                        it
                    ) == WifiController.SecurityMode.OPEN || WifiController.getSecurityMode(it) == WifiController.SecurityMode.WPA)
                     && WifiController.getSsid(it).startsWith("Focus_Now_")
        }.toList()
        
        headbandAps.clear()
        
        toList.forEach {
            // A missing BSSID becomes an empty string so WifiInfo always gets a non-null value.
            val wifiInfo = WifiInfo(
                WifiController.getSsid(it),
                WifiController.getBssid(it) ?: "",
                it.level,
                it.frequency,
                it.capabilities
            )
            d(wifiInfo.toString()+"and wifi frequency is " + it.frequency)
            headbandAps.add(wifiInfo)
        }
    }

    internal fun convertScanResults2WiFiList() {
        d("convertScanResults2WiFiList")
        homeWiFiList.clear()
        val temp = ArrayList< WifiInfo>()
        // Skips headband SSIDs, "F1NOW" SSIDs and blank SSIDs, so only candidate home routers
        // remain.
        scanResults.filter {
            val ssid = WifiController.getSsid(it)
            !ssid.startsWith("F1NOW")
                    && !ssid.startsWith("Focus_Now_")
                    && !ssid.isBlank()
        }.forEach{
                    val wifiInfo = WifiInfo(
                        WifiController.getSsid(it),
                        WifiController.getBssid(it) ?: "",
                        it.level,
                        it.frequency,
                        it.capabilities
                    )
                    d(wifiInfo.toString())
                    temp.add(wifiInfo)
            }
        // Usable networks sort first. Within the same validity, stronger signal comes first, for
        // example -40 before -70.
        temp.sortWith(Comparator { x, y ->
            if (x.valid() == y.valid()) {
                return@Comparator y.level - x.level
            } else {
                return@Comparator if (x.valid()) -1 else 1
            }
        })
        // distinctBy keeps the first entry per SSID, which is the best one after sorting. If
        // "Home" appears at 5180 MHz with -40 and at 2437 MHz with -60 under WPA2, the 2.4 GHz
        // entry is kept.
        homeWiFiList.addAll(temp.distinctBy { it.ssid })
    }

    internal fun onDataPrepared() {
        dismissLoadingDialog()
        showAvailableWifiList()
    }

    private fun dismissPopupWindow() {
        popupWindow?.run {
            if (isShowing) dismiss()
        }
    }

    /**
     * The arrow toggles even when there is nothing to show. The early return below leaves it
     * rotated.
     */
    private fun showAvailableWifiList() {
        if (isDropdown) {
            dropUpAnimator.start()
        } else {
            dropDownAnimator.start()
        }
        if (scanResults.isEmpty() || homeWiFiList.isEmpty()) return

        d("Step 1. Fetch available wifi list")
        dismissPopupWindow()

        // Fills the password field from the saved password for the selected SSID, or clears it if
        // none is saved. With no stored JSON at all, the field is left as it is.
        val getConfiguration = {
            val json = PreferenceUtil.get(applicationContext, "ap_config", "") as String
            if (!TextUtils.isEmpty(json)) {
                val objects = JSON.parseObject(json)
                val password = objects.getString(homeWifiSelected!!.ssid)
                if (!TextUtils.isEmpty(password)) {
                    et_pwd.setText(password)
                    et_pwd.setSelection(password.length)
                } else {
                    et_pwd.setText("")
                    et_pwd.setSelection(0)
                }
            }
        }

        popupWindow = null

        val contentView =
            LayoutInflater.from(this@BridgeBuilderAPActivity)
                .inflate(R.layout.dialog_available_wifi_list, null) as ViewGroup
        val availableWiFi = contentView.getChildAt(0) as RecyclerView
        // Every call resets the selection to the top entry, which is the strongest usable network,
        // or the strongest unusable one if none qualify.
        homeWifiSelected = homeWiFiList[0]
        
        getConfiguration()
        
        if (!TextUtils.isEmpty(homeWifiSelected!!.ssid)) {
            tv_wifi.text = homeWifiSelected!!.ssid
        }
        // With a single home network, that network is selected and no popup is shown.
        if (homeWiFiList.size > 1) {

            val adapter = AvailableWifiListAdapter(this, homeWiFiList)
            adapter.setItemClickListener(object : AvailableWifiListAdapter.AvailableWifiItemClickListener {
                override fun onItemClick(wifi: WifiInfo) {
                    // Taps on unusable networks are ignored and the popup stays open.
                    if (wifi.valid()) {
                        dismissPopupWindow()
                        tv_wifi.text = wifi.ssid
                        homeWifiSelected = wifi
                        getConfiguration()
                    }
                }
            })
            availableWiFi.layoutManager = LinearLayoutManager(this)
            availableWiFi.setHasFixedSize(true)
            val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
            dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.ui_rv_divider))
            availableWiFi.addItemDecoration(dividerItemDecoration)

            availableWiFi.adapter = adapter

            val measuredWidth = cs_wifi_name.measuredWidth
            val intArray = IntArray(2)
            cs_wifi_name.getLocationOnScreen(intArray)
            // The popup fits below the field with a 10 dp margin and is at most four field heights
            // tall. For example, a 1920 px screen, field top at 1500, 120 px height and 30 px
            // margin give 270, which is less than 480, so the popup is 270 px tall.
            val availableHeight = this.screenHeight() - intArray[1] - cs_wifi_name.measuredHeight - this.dp2px(10f)
            val height = Math.min(cs_wifi_name.height*4,availableHeight)
            popupWindow = PopupWindowHelper.showNormalPopupWindow(WeakReference(this), contentView, cs_wifi_name,   measuredWidth,   height)
            // Dismissing the popup by any route turns the arrow back up.
            popupWindow?.setOnDismissListener {
                if (isDropdown){
                    dropUpAnimator.start()
                }
            }
        }

    }
    /**
     * Closes the loading dialog first so the toast is not hidden behind it.
     */
    internal fun showWaring(reason: String) {
        dismissLoadingDialog()
        Toast.makeText(appContext, reason, Toast.LENGTH_SHORT).show()
    }

    override fun onStop() {
        super.onStop()
        dismissLoadingDialog()
    }

    /**
     * Removing the receiver stops the scan listener from calling into this destroyed activity.
     * Removing handler callbacks drops the scan posted in onCreate if it has not run yet.
     */
    override fun onDestroy() {
        super.onDestroy()
        d("onDestroy")
        WifiController.clearReceiver()
        popupWindow?.dismiss()
        handler.removeCallbacksAndMessages(null)
    }

}
