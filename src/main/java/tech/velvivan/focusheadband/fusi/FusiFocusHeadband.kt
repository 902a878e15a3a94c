/*
 * Wraps a FusiHeadband as an IFocusHeadband: the read-only properties read the SDK object on every
 * access and turn its raw codes and nullable values into the interface's types. connect() starts
 * the SDK connection and registers four listeners that push attention, meditation and recomputed
 * State values into three broadcast channels. The channel getters hand those channels out only
 * after the SDK's pointer map holds this headband's mac, so they are meant to be called after
 * connect(). setLedColor and disconnect pass straight through to the SDK.
 */
package tech.velvivan.focusheadband.fusi

import kotlinx.coroutines.channels.BroadcastChannel

import tech.velvivan.focusheadband.IFocusHeadband
import tech.velvivan.fusi.sdk.FusiHeadband
import tech.velvivan.fusi.sdk.OnAttentionListener
import tech.velvivan.fusi.sdk.OnConnectionChangeListener
import tech.velvivan.fusi.sdk.OnContactStateChangeListener
import tech.velvivan.fusi.sdk.OnMeditationListener
import tech.velvivan.fusi.sdk.bridge.FusiDevicePointerMap

class FusiFocusHeadband(val headband: FusiHeadband) : IFocusHeadband {

    override val id get() = headband.mac

    // connection state: 3 = released, 0 = connecting; contact state: 1 = connected, 2 = contacting
    override val state
        get() = when {
            // Checks run top to bottom, so contact codes matter only when the connection code is
            // neither 3 nor 0; for example, connection 1 with contact 2 gives Contacting, and any
            // other contact code gives Contacted.
            headband.connectionState == 3 -> IFocusHeadband.State.Disconnected
            headband.connectionState == 0 -> IFocusHeadband.State.Connecting
            headband.deviceContactState == 1 -> IFocusHeadband.State.Connected
            headband.deviceContactState == 2 -> IFocusHeadband.State.Contacting
            else -> IFocusHeadband.State.Contacted
        }

    override val name get() = headband.name

    override val ip get() = headband.ip

    /**
     * A null battery level reads as 0f, so callers cannot tell an unknown level from an empty
     * battery.
     */
    override val batteryLevel get() = headband.batteryLevel?.toFloat() ?: 0f

    /**
     * A null version and any exception thrown while reading it both give an empty string.
     */
    override val firmwareVersion
        get() = try {
            headband.firmwareVersion ?: ""
        } catch (e: Exception) {
            ""
        }

    /**
     * Listeners send with trySend and ignore its result, so a value that cannot be buffered is
     * dropped rather than blocking the SDK callback.
     */
    private val attentionChannel = BroadcastChannel<Double>(1)
    private val meditationChannel = BroadcastChannel<Double>(1)

    private val stateChannel = BroadcastChannel<IFocusHeadband.State>(1)

    override fun connect() {
        // Skips connecting again when the state is Connected or ordered after it in
        // IFocusHeadband.State.
        if (state >= IFocusHeadband.State.Connected) return

        headband.connect(null)

        headband.setOnAttentionListener(object : OnAttentionListener {
            override fun onAttention(attention: Double) {
                attentionChannel.trySend(attention)
            }
        })

        headband.setOnConnectionChangeListener(object : OnConnectionChangeListener {
            override fun onConnectionChange(connectionState: Int) {
                // Ignores the raw code and sends the State recomputed from the headband's current
                // fields, so subscribers get the same mapping that state uses.
                stateChannel.trySend(state)
            }
        })

        headband.setOnContactStateChangeListener(object : OnContactStateChangeListener {
            override fun onContactStateChange(contactState: Int) {
                stateChannel.trySend(state)
            }
        })

        headband.setOnMeditationListener(object : OnMeditationListener {
            override fun onMeditation(meditation: Double) {
                meditationChannel.trySend(meditation)
            }
        })
    }

    /**
     * Reads the SDK's pointer map on each access, so it can change from false to true once
     * connect() has taken effect.
     */
    private inline val available get() = FusiDevicePointerMap.has(headband.mac)

    override fun onAttention(): BroadcastChannel<Double> {
        // check throws IllegalStateException with this message when the headband is not yet in the
        // pointer map.
        check(available) { "Should be invoke after connect" }
        return attentionChannel
    }

    override fun onMeditation(): BroadcastChannel<Double> {
        check(available) { "Should be invoke after connect" }
        return meditationChannel
    }

    override fun onStateChange(): BroadcastChannel<IFocusHeadband.State> {
        check(available) { "Should be invoke after connect" }
        return stateChannel
    }

    override fun setLedColor(red: Int, green: Int, blue: Int) {
        headband.setForeheadLEDLight(red, green, blue)
    }

    override fun disconnect() {
        headband.disconnect()
    }
}
