/*
 * Shows the headband the app has configured or is handling, plus a horizontal list of headbands
 * found by a repeating scan, so the user can connect one or unbind the current one. onCreate sets
 * up the attention-light toggle preference, the nav bar and a collector that redraws the
 * configured area on each GlobalHeadband state change. onResume restarts the scan loop and draws
 * both areas, and onPause cancels the loop, so scanning runs only while the screen is in the
 * foreground. The scan loop and the item-click path both change availableHeadbandData and then
 * call setupAvailableHeadbands to redraw the list. Connecting goes through
 * HeadbandManager.onChooseHeadband, and unbinding goes through a confirm dialog before
 * HeadbandManager.unpair.
 */
package tech.velvivan.focusnow2.bridge

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.android.synthetic.main.activity_bridge.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tech.velvivan.focusheadband.FocusHeadbandSDK
import tech.velvivan.focusheadband.IFocusHeadband
import tech.velvivan.focusnow2.BaseActivity
import tech.velvivan.focusnow2.bridge.adapter.AvailableHeadbandAdapter
import tech.velvivan.focusnow2.router.FocusNowRouter
import tech.velvivan.headband.GlobalHeadband
import tech.velvivan.headband.HeadbandManager
import tech.velvivan.headband.configureHeadband
import tech.velvivan.headband.handleHeadband
import tech.velvivan.headband.hasConfigureHeadband
import tech.velvivan.headband.isApModel
import tech.velvivan.headband.deprecated.PreferenceUtil
import tech.velvivan.headbanddemo.R
import timber.log.Timber

class BridgeActivity : BaseActivity() {

    /**
     * The scan loop clears and refills this list on each pass, and buildConnection removes items
     * from it. The same list object is passed both to the adapter constructor and to setNewData.
     */
    private val availableHeadbandData by lazy { ArrayList<IFocusHeadband>() }

    /**
     * Replaced by each onResume and cancelled in onPause.
     */
    private var scanJob: Job? = null
    private var availableHeadbandAdapter: AvailableHeadbandAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here, before any search, since scanning only starts in onResume.
        FocusHeadbandSDK.searchCrimson = false
        setContentView(R.layout.activity_bridge)

        // Defaults to true when the preference has never been stored.
        val isAttentionLight = PreferenceUtil.get(applicationContext, "enable_attention_light", true) as Boolean

        // Both branches call setForeheadDefaultColor after the preference is read; they differ
        // only in the toggle's starting position.
        if (isAttentionLight) {
            Timber.i("before initView ENABLE_ATTENTION_LIGHT is true")
            setting_tb.toggleOn()
            HeadbandManager.setForeheadDefaultColor()
        } else {
            Timber.i("before initView ENABLE_ATTENTION_LIGHT is false")
            setting_tb.toggleOff()
            HeadbandManager.setForeheadDefaultColor()

        }

        // The preference is written before setForeheadDefaultColor runs, so that call comes after
        // the new value is stored.
        setting_tb.setOnToggleChanged { on ->
            Timber.i("setting_tb clicked and status is $on")
            if (on) {
                PreferenceUtil.put(applicationContext, "enable_attention_light", true)
                HeadbandManager.setForeheadDefaultColor()
            } else {
                PreferenceUtil.put(applicationContext, "enable_attention_light", false)
                HeadbandManager.setForeheadDefaultColor()
            }
        }

        // Opens the device chooser only when no headband is being handled, after a 400 ms delay on
        // the main-thread handler.
        iv_headband.setOnClickListener {
            val handleHeadband = handleHeadband
            if (handleHeadband == null){
                mainThreadHandler.postDelayed({
                    Timber.i("BridgeActivity choose start click")
                    FocusNowRouter.startDeviceChoose()
                    }, 400)
            }
        }

        // The Unbind button appears only when a headband is already configured.
        if (hasConfigureHeadband()){
            setNav(true)
        }else{
            setNav(false)
        }
        // Refresh the configured headband area on every connection state change.
        lifecycleScope.launch {
            GlobalHeadband.onStateChange().consumeEach {
                updateConfiguredArea()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Timber.i("onResume")

        // Read again on resume so the toggle matches a value that may have changed while the
        // screen was paused.
        val isAttentionLight = PreferenceUtil.get(applicationContext, "enable_attention_light", true) as Boolean
        if (isAttentionLight) {
            setting_tb.setToggleOn(false)
        } else {
            setting_tb.setToggleOff(false)
        }
        HeadbandManager.check()
        scanHeadbands()

        setupView()
    }

    // Rescans for nearby headbands every 3 seconds until the job is cancelled.
    private fun scanHeadbands() {
        // Runs in lifecycleScope, so the loop also ends with the activity; cancelling it from
        // onPause takes effect at a suspension point such as delay.
        scanJob = lifecycleScope.launch {
            while (true) {
                val searchHeadbands = FocusHeadbandSDK.searchHeadbands(this@BridgeActivity)
                Timber.i("searchHeadbands and result size is ${searchHeadbands.size}")
                if (searchHeadbands.isNotEmpty()) {
                    for (headband in searchHeadbands) {
                        Timber.i("searchHeadbands and result  is $headband")
                    }
                }

                availableHeadbandData.clear()
                val handleHeadband = handleHeadband

                // Drops the handled headband by comparing ids case-insensitively, e.g. a scanned
                // id "a1b2" matches a handled id "A1B2" and is left out.
                if (handleHeadband != null) {
                    availableHeadbandData.addAll(searchHeadbands.filter { !(it.id.toUpperCase() == (handleHeadband.id.toUpperCase())) })
                } else {
                    availableHeadbandData.addAll(searchHeadbands)
                }

                setupAvailableHeadbands()
                delay(3000)
            }
        }
    }

    private fun setupView() {
        setupConfiguredHeadband()
        setupAvailableHeadbands()
    }

    /**
     * The back button finishes the activity. With the default false, the right button is made
     * INVISIBLE, so it still keeps its layout space.
     */
    private fun setNav(unPairAble: Boolean = false) {
        Timber.i("set nav un pairAble $unPairAble")
        nav_bar.setLeftButtonOnClickListener(View.OnClickListener { (it.context as? Activity)?.finish() })
        nav_bar.setCenterContent(getString(R.string.my_headband), Color.BLACK)
        if (unPairAble) {
            nav_bar.setRightButtonToText(text = nav_bar.resources.getString(R.string.unbind), listener = object : View.OnClickListener {
                override fun onClick(v: View?) {
                    confirmUnPair()
                }
            })
            nav_bar.setRightButtonVisibility(View.VISIBLE)
            nav_bar.setRightButtonTextMode()
            nav_bar.setRightButtonTextStyle(R.color.focusColor10, 15f)
        } else {
            nav_bar.setRightButtonVisibility(View.INVISIBLE)
        }
    }

    /**
     * Makes three separate decisions: whether a configured record exists (image and labels),
     * whether a headband is handled (toggle, mode and battery views), and whether neither exists
     * (available-list section). When both exist, updateConfiguredArea runs twice.
     */
    private fun setupConfiguredHeadband() {
        Timber.i("setupConfiguredHeadband")
        val handleHeadband = handleHeadband
        val headband = configureHeadband
        if (headband == null) {
            Timber.i("setupConfiguredHeadband method invoked , no local record, no handle headband")
            iv_headband.visibility = View.VISIBLE
            iv_headband.setImageResource(R.drawable.focus_ic_headband_add_device_bigger)
            tv_status.visibility = View.INVISIBLE
            tv_mac.visibility = View.INVISIBLE
            tv_tip_for_add.visibility = View.VISIBLE

        } else {
            Timber.i("setupConfiguredHeadband method invoked , local record exist, no handle headband")

            iv_headband.setImageResource(R.drawable.focus_ic_headband_device_bigger_white)

            updateConfiguredArea()
            tv_tip_for_add.visibility = View.GONE
        }


        if (handleHeadband == null) {
            showOrHideBatteryInfo(false)

            setting_tb.visibility = View.INVISIBLE
            tv_light.visibility = View.INVISIBLE
            tv_mode.visibility = View.INVISIBLE
            tv_edit_tip.visibility = View.GONE
        } else {
            Timber.i("setupConfiguredHeadband method invoked ,handle headband exist")
            updateConfiguredArea()
            tv_tip_for_add.visibility = View.GONE
        }


        // These visibilities are set again by setupAvailableHeadbands, which can hide the section
        // when the scan found nothing.
        kotlin.run {
            if (handleHeadband == null && headband == null) {
                rl_headbands.visibility = View.VISIBLE
                tv_ref_1.visibility = View.VISIBLE
                tv_ref_2.visibility = View.VISIBLE
            } else {
                rl_headbands.visibility = View.INVISIBLE
                tv_ref_1.visibility = View.INVISIBLE
                tv_ref_2.visibility = View.INVISIBLE
            }

        }
    }

    private fun setupAvailableHeadbands() {
        Timber.i("setupAvailableHeadbands")

        // An empty scan hides the section and returns early, so no adapter or click listener is
        // set up until something is found; an existing adapter is told its list is now empty.
        if (availableHeadbandData.isEmpty()) {
            tv_ref_1.visibility = View.INVISIBLE
            tv_ref_2.visibility = View.INVISIBLE
            rl_headbands.visibility = View.INVISIBLE
            availableHeadbandAdapter?.notifyDataSetChanged()
            return
        } else {
            tv_ref_1.visibility = View.VISIBLE
            tv_ref_2.visibility = View.VISIBLE
            rl_headbands.visibility = View.VISIBLE
        }
        // Replaces the VISIBLE just set: the list stays shown only when nothing is handled and
        // nothing is configured.
        if (handleHeadband == null && !hasConfigureHeadband()) {
            rl_headbands.visibility = View.VISIBLE
            tv_ref_1.visibility = View.VISIBLE
            tv_ref_2.visibility = View.VISIBLE

        } else {
            rl_headbands.visibility = View.INVISIBLE
            tv_ref_1.visibility = View.INVISIBLE
            tv_ref_2.visibility = View.INVISIBLE
        }
        // Sorts the shared list in place by name before it reaches the adapter.
        if (availableHeadbandData.size > 1) {
            availableHeadbandData.sortWith(compareBy<IFocusHeadband> { it.name })
        }
        // The first non-empty pass installs a horizontal layout manager and creates the adapter.
        // Later passes reuse it through setNewData.
        if (availableHeadbandAdapter == null) {
            rl_headbands.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            availableHeadbandAdapter = AvailableHeadbandAdapter(R.layout.item_available_headband, availableHeadbandData, rl_headbands)
        } else {
            availableHeadbandAdapter?.setNewData(availableHeadbandData)
        }
        Timber.i("recycler view visible is ${rl_headbands.visibility == View.VISIBLE}")
        // Re-attached on every non-empty pass; position indexes the adapter's current data.
        availableHeadbandAdapter?.setOnItemClickListener { adapter, _, position ->
            Timber.i("available headband item click ${System.currentTimeMillis()}")
            val item = adapter.data[position] as IFocusHeadband
            buildConnection(item)
        }
    }

    /**
     * Removing the chosen item right away takes it off the list without waiting for the next scan
     * pass, which would filter it out by id. If the list becomes empty, the section is hidden. The
     * nav bar then gets the Unbind button.
     */
    private fun buildConnection(headband: IFocusHeadband) {
        HeadbandManager.onChooseHeadband(headband)
        availableHeadbandData.remove(headband)
        setupAvailableHeadbands()
        setupConfiguredHeadband()
        setNav(true)

    }


    /**
     * Does nothing when no headband is configured, so the views keep their current state.
     */
    private fun updateConfiguredArea() {
        if (hasConfigureHeadband()) {
            tv_edit_tip.visibility = View.GONE
            Timber.d("headband state ${handleHeadband?.state?.name}")

            // Shows the last four characters uppercased, e.g. the name "Band-9f3c" gives "9F3C". A
            // shorter name is shown whole.
            with(tv_mac) {
                visibility = View.VISIBLE
                val name = GlobalHeadband.name.takeLast(4).toUpperCase()
                text = name
            }

            // The states are compared by order, so Connected or any later state counts as
            // connected. A state that matches none of the three branches leaves the views as they
            // were.
            if (GlobalHeadband.state >= IFocusHeadband.State.Connected) {
                setting_tb.visibility = View.VISIBLE
                tv_light.visibility = View.VISIBLE
                with(tv_mode) {
                    if (isApModel()) {
                        tv_mode.text = tv_mode.context.getString(R.string.this_is_ap_mode)
                        tv_mode.visibility = View.VISIBLE
                    } else {
                        tv_mode.visibility = View.INVISIBLE
                    }
                }
                tv_status.visibility = View.INVISIBLE
                tv_edit_tip.visibility = View.VISIBLE
                showOrHideBatteryInfo(true)
            } else if (GlobalHeadband.state == IFocusHeadband.State.Connecting) {
                tv_status.visibility = View.VISIBLE
                tv_mode.visibility = View.INVISIBLE
                showOrHideBatteryInfo(false)
                tv_status.text = resources.getText(R.string.connecting)
            } else if (GlobalHeadband.state == IFocusHeadband.State.Disconnected) {
                tv_status.visibility = View.VISIBLE
                tv_mode.visibility = View.INVISIBLE
                showOrHideBatteryInfo(false)
                tv_status.text = resources.getText(R.string.disconnect)
            }


        }
    }

    private fun showOrHideBatteryInfo(isShow: Boolean) {
        if (isShow) {
            cs_headband_battery_container.visibility = View.VISIBLE
            // Each call with a handled headband starts a new BatteryInfoBlock coroutine in
            // lifecycleScope. Without a handled headband only the container is shown.
            handleHeadband?.let { BatteryInfoBlock(it, activity = this).run { lifecycleScope.launch { this@run.invoke() } } }

        } else {

            cs_headband_battery_container.visibility = View.INVISIBLE
        }

    }

    /**
     * Hides the Unbind button and redraws the configured area. The available list refreshes on the
     * next scan pass.
     */
    private fun unPair() {
        Timber.i("un pair")
        HeadbandManager.unpair()
        setNav(false)
        setupConfiguredHeadband()
    }


    /**
     * The dialog has a transparent window and is shown through showSessionDialog. Its buttons are
     * wired after it is built, using the inflated view that both share.
     */
    private fun confirmUnPair() {
        Timber.i("confirm un pair")
        val customerView = layoutInflater.inflate(R.layout.dialog_unbind_headband, null)
        MaterialDialog.Builder(this)
                .customView(customerView, false)
                .canceledOnTouchOutside(true)
                .build()?.also {
                    it.window?.setBackgroundDrawableResource(android.R.color.transparent)
                    showSessionDialog(it,false)
                }

        val dialogConfirmButton = customerView.findViewById<TextView>(R.id.unbind_headband_confirm)

        val dialogCancelButton = customerView.findViewById<TextView>(R.id.unbind_headband_cancel)

        // Dismisses before unpairing, so the dialog is gone when the views are redrawn.
        dialogConfirmButton.setOnClickListener {
            dismissSessionDialog()
            unPair()
        }
        dialogCancelButton.setOnClickListener {
            dismissSessionDialog()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the 3-second loop so no scans run while paused. onResume starts a new one.
        scanJob?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.i("onDestroy")
        // Drops the adapter reference, so a later onCreate builds a new adapter on its first
        // non-empty scan.
        availableHeadbandAdapter = null
    }
}
