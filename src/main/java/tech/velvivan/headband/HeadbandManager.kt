/*
 * Holds the one current headband, keeps it connected and announces every change to it. Choosing or
 * pairing a headband records it as the configured target and makes it current, then starts one of
 * two watchers: a loop that searches through the SDK every 3 seconds and reconnects the configured
 * headband, or a UDP search whose results replace a headband that is missing or not connected.
 * Each watcher lives in its own job field and starts only while that field is null, so callers
 * cancel and clear it first; stop() clears both.
 */
package tech.velvivan.headband

import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BroadcastChannel
import tech.velvivan.HeadbandSetup
import tech.velvivan.commonlib.util.Utils
import tech.velvivan.focusheadband.FocusHeadbandSDK
import tech.velvivan.focusheadband.IFocusHeadband
import tech.velvivan.focusheadband.fusi.FusiFocusHeadband
import tech.velvivan.fusi.sdk.FusiHeadband
import timber.log.Timber

object HeadbandManager {

    private var lightManager: HeadbandLightManager? = HeadbandLightManager(GlobalHeadband)

    private val useFusiSDK: Boolean
        get() = HeadbandSetup.useFusiSDK
    var headband: IFocusHeadband? = null
        /**
         * Every assignment, null included, runs connect on the new value and pushes it to the
         * change channel; trySend does not suspend, so the setter never waits for subscribers.
         */
        internal set(value) {
            field = value
            value?.connect()
            Timber.d("headband change ${value?.name}")
            headbandChangeChannel.trySend(value)
        }
    private var checkJob: Job? = null
    private var checkWithUdpJob: Job? = null
    private val headbandChangeChannel = BroadcastChannel<IFocusHeadband?>(1)
    var hasSearched: Boolean = false
    /**
     * Captured when the object is first used; it is the zero point for the time reported to
     * searchedCallback.
     */
    private val startTimeMill = System.currentTimeMillis()
    var searchedCallback: ((Long) -> Unit)? = null

    fun setForeheadDefaultColor() {
        GlobalScope.launch {
            lightManager?.setForeheadDefaultColor()
        }
    }

    fun unpair() {
        // Clearing the configured target first means a running check loop that sees no headband
        // only logs "hasn't configured" instead of reconnecting.
        configureHeadband = null
        configureSsid = ""
        headband?.disconnect()
        headband = null
    }

    fun onChooseHeadband(headband: IFocusHeadband) {
        Timber.d("on choose headband ${headband.name}")
        configureHeadband = ConfigureHeadband(
            headband.name,
            headband.id,
            headband.ip,
        if (headband is FusiFocusHeadband) TYPE_FUSI else TYPE_UNKNOWN
        )

        this.headband = headband
        // The job is cancelled and cleared because check() and checkHeadbandWithUdp() do nothing
        // while their job field is non-null.
        if (useFusiSDK) {
            checkJob?.cancel()
            checkJob = null
            check()
        } else {
            checkWithUdpJob?.cancel()
            checkWithUdpJob = null
            checkHeadbandWithUdp()
        }

    }


    fun pair(mac: String, name: String, ip: String) {
        configureHeadband = ConfigureHeadband(name, mac, ip, TYPE_FUSI)
        val fusiHeadband = FusiHeadband.createFusiHeadband(mac, name, ip)
        headband = FusiFocusHeadband(fusiHeadband)
        checkJob?.cancel()
        checkJob = null
        check()
    }

    fun check() {
        // A non-null job only logs, so repeated calls keep a single loop running.
        checkJob.let {
            if (it == null) {
                Timber.d("begin check")
                checkJob = MainScope().launch {
                    // The first round runs after 1 second and later rounds every 3 seconds, until
                    // the job is cancelled.
                    delay(1000)
                    while (isActive) {
                        // Read both once per round so the checks below see the same values
                        val headband = headband
                        val configured = configureHeadband
                        if (headband == null) {
                            connectConfiguredHeadband(configured)
                        } else {
                            // A current headband whose id differs from the configured mac is only
                            // logged; the loop keeps it.
                            if (headband.id != configured?.mac) {
                                Timber.e("configuredId ${configured?.mac} current id ${headband.id}")
                            }
                            Timber.d("headband ${headband.name} state ${headband.state.name}")
                            // States are compared by declaration order, so any state before
                            // Connected triggers a new search for the configured headband.
                            if (headband.state < IFocusHeadband.State.Connected) {
                                connectConfiguredHeadband(configured)
                            }
                        }
                        delay(3000)
                    }
                }
            } else {
                Timber.d("in checking")
            }

        }
    }

    fun checkHeadbandWithUdp() {
        checkWithUdpJob.let {
            if (it == null) {
                Timber.d("begin check headband with udp broadcast")
                checkWithUdpJob = MainScope().launch {
                    delay(1000)
                    // The callback runs for each reported headband and replaces the current one
                    // only when there is none or it is not connected; the found headband's id is
                    // not compared with the configured mac.
                    HeadbandUdpHelper.instance.searchHeadband {
                        val headband = headband
                        val configured = configureHeadband
                        if (headband == null) {
                            refreshHeadband(it)
                        } else {
                            if (headband.id != configured?.mac) {
                                Timber.e("configuredId ${configured?.mac} current id ${headband.id}")
                            }
                            Timber.d("headband ${headband.name} state ${headband.state.name}")
                            if (headband.state < IFocusHeadband.State.Connected) {
                                refreshHeadband(it)
                            } else {
                                Timber.d("headband ${headband.name} connected")
                            }
                        }
                    }
                }
            } else {
                Timber.d("in checking")
            }
        }
    }

    internal fun refreshHeadband(fusiHeadband: FusiHeadband) {
        headband = FusiFocusHeadband(fusiHeadband)
        headband?.connect()
        // Only the first result is reported; setting hasSearched back to false lets the callback
        // fire again.
        if (!hasSearched) {
            hasSearched = true
            // Whole seconds since startTimeMill, truncated: 4500 ms gives 4.
            val time = (System.currentTimeMillis() - startTimeMill) / 1000
            searchedCallback?.invoke(time)
        }
    }

    private suspend fun connectConfiguredHeadband(configureHeadband: ConfigureHeadband?) {
        if (configureHeadband == null) {
            Timber.d("hasn't configured")
            return
        }
        Timber.d("configured headband $configureHeadband")
        val headbands = FocusHeadbandSDK.searchHeadbands(Utils.app)
        // Ids are compared case-insensitively by upper-casing both sides, and the first match
        // wins.
        val foundHeadband = headbands.find {
            it.id.toUpperCase(Locale.getDefault()) == configureHeadband.mac.toUpperCase(Locale.getDefault())
        }
        if (foundHeadband != null) {
            Timber.d("connecting headband ${foundHeadband.name}")
            // Assigning runs the setter, which connects the headband and notifies subscribers.
            headband = foundHeadband
            foundHeadband.connect()
        } else {
            Timber.w("Not found headband $configureHeadband")
        }
    }

    fun onHeadbandChange(): BroadcastChannel<IFocusHeadband?> {
        return headbandChangeChannel
    }

    fun stop() {
        Timber.d("stop check")
        // Stopping leaves the current headband connected and assigned; a later check() or
        // onChooseHeadband starts again.
        checkJob?.cancel()
        checkJob = null
        checkWithUdpJob?.cancel()
        checkWithUdpJob = null
    }
}
