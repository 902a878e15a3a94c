/*
 * Common contract for a headband: connection control, LED colour, broadcast channels for
 * attention, meditation and state, and read-only status. Extensions derive connection, contact and
 * low-battery checks.
 */
package tech.velvivan.focusheadband

import kotlinx.coroutines.channels.BroadcastChannel

interface IFocusHeadband {
    fun connect()
    fun disconnect()
    fun setLedColor(red: Int, green: Int, blue: Int)
    fun onAttention(): BroadcastChannel<Double>
    fun onMeditation(): BroadcastChannel<Double>
    fun onStateChange(): BroadcastChannel<State>
    val state: State
    val name: String
    val id: String
    val batteryLevel: Float
    val firmwareVersion: String
    val ip: String

    enum class State {
        Disconnected, Connecting, Connected, Contacting, Contacted
    }
}

/**
 * Compares by enum declaration order, so Connected, Contacting and Contacted all count as
 * connected.
 */
fun IFocusHeadband.isConnected(): Boolean = state >= IFocusHeadband.State.Connected

val IFocusHeadband.State.isContacted: Boolean
    get() = this == IFocusHeadband.State.Contacted

/**
 * Battery levels run 0..1; below 0.4 counts as low.
 */
val IFocusHeadband.isLowPower: Boolean
    get() = batteryLevel < 0.4f
