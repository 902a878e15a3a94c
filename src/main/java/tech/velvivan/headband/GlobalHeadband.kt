/*
 * Presents one process-wide headband that forwards commands and readings to whichever headband is
 * current: a MockHeadband when MOCK_ATTENTION is set, otherwise HeadbandManager's headband, which
 * is updated from its change channel. Each time the current headband changes, the previous
 * forwarding job is cancelled and new coroutines copy its attention, meditation and state streams
 * into this object's own broadcast channels, so subscribers keep the same channels across swaps.
 * State reads and the channel getters first call checkMock, which notices a flip of
 * MOCK_ATTENTION, swaps the delegate, and starts or stops the change listener.
 */
package tech.velvivan.headband

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

import tech.velvivan.focusheadband.IFocusHeadband
import tech.velvivan.focusheadband.IFocusHeadband.State
import tech.velvivan.focusheadband.fusi.FusiFocusHeadband
import tech.velvivan.headband.ext.GlobalMainScope

import timber.log.Timber

@ExperimentalCoroutinesApi
object GlobalHeadband : IFocusHeadband {

    /**
     * With no headband set, falls back to configureHeadband's values, then to an empty string.
     */
    override val id: String
        get() = headband?.id ?: configureHeadband?.mac ?: ""

    override val ip: String
        get() = headband?.ip ?: configureHeadband?.ip ?: ""

    override val name: String
        get() = headband?.name ?: configureHeadband?.name ?: ""

    override val firmwareVersion: String
        get() = headband?.firmwareVersion ?: ""

    /**
     * The current delegate; only setHeadband(value) replaces it, so that onHeadbandChange always
     * runs on a change.
     */
    private var headband: IFocusHeadband? = null
    private var listenHeadbandChangeJob: Job? = null
    /**
     * Parent of the three forwarding coroutines for the current headband.
     */
    private var listenerJob: Job? = null
    /**
     * Reading this runs checkMock first, so a flipped MOCK_ATTENTION swaps the headband before the
     * value is returned.
     */
    private var internalState = State.Disconnected
        get() {
            checkMock()
            Timber.d("internal state ${field.name}")
            return field
        }

    override fun disconnect() {
        headband?.disconnect()
    }

    override fun setLedColor(red: Int, green: Int, blue: Int) {
        headband?.setLedColor(red, green, blue)
    }

    override fun connect() {
        headband?.connect()
    }

    /**
     * Only a different instance triggers onHeadbandChange, so setting the same headband again
     * keeps the existing forwarding job.
     */
    internal fun setHeadband(value: IFocusHeadband?) {
        if (headband != value) {
            headband = value
            onHeadbandChange(value)
        }
    }

    /**
     * All three channels have capacity 1; trySend never suspends and its result is ignored, so a
     * value is dropped when it cannot be buffered.
     */
    private val attentionChannel = BroadcastChannel<Double>(1)
    override val batteryLevel: Float
        get() = headband?.batteryLevel ?: -1f

    override val state: State
        get() {
            checkMock()
            return internalState
        }

    /**
     * Equal values are not re-sent; onHeadbandChange sends directly when it needs a repeat.
     */
    internal fun setInternalState(value: State) {
        if (internalState != value) {
            internalState = value

            stateChannel.trySend(value)
        }
    }

    private val stateChannel = BroadcastChannel<State>(1)
    private val meditationChannel = BroadcastChannel<Double>(1)

    private var mock: Boolean = MOCK_ATTENTION

    /**
     * Runs after the channels and mock above are initialised, because setHeadband and checkMock
     * read them; placed earlier, it would read them before they are set.
     */
    init {
        setHeadband()
        if (!MOCK_ATTENTION) {
            listenerHeadbandChangeEvent()
        }
    }

    private fun checkMock() {
        if (mock != MOCK_ATTENTION) {
            // mock is updated before setHeadband so that the nested internalState read in
            // onHeadbandChange sees no change and does not recurse.
            mock = MOCK_ATTENTION
            setHeadband()
            if (mock) {
                listenHeadbandChangeJob?.cancel()
            } else {
                listenerHeadbandChangeEvent()
            }
        }
    }

    /**
     * Each change event from HeadbandManager becomes the new delegate; an exception from the
     * channel ends the loop and is only logged.
     */
    private fun listenerHeadbandChangeEvent() {
        listenHeadbandChangeJob = GlobalMainScope.launch {
            try {
                Timber.d("listen headband change")
                val channel = HeadbandManager.onHeadbandChange()
                channel.consumeEach {
                    Timber.d("headband change ${it?.name}")
                    setHeadband(it)
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    private fun setHeadband() {
        setHeadband(if (MOCK_ATTENTION) MockHeadband() else HeadbandManager.headband)
    }

    @ExperimentalCoroutinesApi
    private fun onHeadbandChange(headband: IFocusHeadband?) {
        Timber.d("on headband change")
        // Cancelling the previous job stops all three forwarders of the old headband, since they
        // are its children.
        listenerJob?.cancel()
        headband?.let {
            listenerJob = MainScope().launch {
                try {
                    launch {
                        Timber.d("bind attention channel")
                        try {
                            it.onAttention().consumeEach {
                                attentionChannel.trySend(it)
                            }
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                    }

                    launch {
                        try {
                            it.onMeditation().consumeEach {
                                meditationChannel.trySend(it)
                            }
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                    }

                    launch {
                        Timber.d("on state change")
                        try {
                            // The emitted value is not used; the state is re-read from the
                            // headband on each event.
                            it.onStateChange().consumeEach {
                                // a Fusi headband in connection state 2 or 3 counts as disconnected
                                val state =
                                    if (headband is FusiFocusHeadband) (if (headband.headband.connectionState == 3 || headband.headband.connectionState == 2) State.Disconnected else headband.state)
                                    else headband?.state ?: State.Disconnected

                                setInternalState(state)
                            }
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }

        // Example: a Fusi headband with connectionState 2 yields Disconnected, while a null
        // connectionState falls through to the headband's own state; with no headband the result
        // is Disconnected.
        val state = if (headband is FusiFocusHeadband)
            ((headband as? FusiFocusHeadband)?.headband?.connectionState.let {
                if (it == 3 || it == 2) State.Disconnected
                else headband.state
            })
        else
            headband?.state ?: State.Disconnected

        // setInternalState skips equal values, so an unchanged state is sent directly, giving
        // subscribers a value after the swap.
        if (internalState == state) {
            stateChannel.trySend(state)
        } else {
            setInternalState(state)
        }
    }

    @ExperimentalCoroutinesApi
    override fun onAttention(): BroadcastChannel<Double> {
        checkMock()
        return attentionChannel
    }

    @ExperimentalCoroutinesApi
    override fun onMeditation(): BroadcastChannel<Double> {
        checkMock()
        return meditationChannel
    }

    @ExperimentalCoroutinesApi
    override fun onStateChange(): BroadcastChannel<State> {
        checkMock()
        return stateChannel
    }
}
