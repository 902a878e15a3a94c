/*
 * Stands in for a real headband, always reporting contact, full battery and fixed identity values
 * while emitting attention readings. A timer started at construction emits one value per second
 * from the preset series selected by mockMode. The series is re-read on each tick, so a change to
 * mockMode shows up on the next emission. Attention and meditation listeners receive the same
 * channel.
 */
package tech.velvivan.headband

import android.annotation.SuppressLint

import androidx.core.content.edit

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.channels.BroadcastChannel

import tech.velvivan.commonlib.util.SP
import tech.velvivan.focusheadband.IFocusHeadband

class MockHeadband: IFocusHeadband {
    private var index = 0
    /**
     * Capacity 1 with trySend means a slow listener sees only the newest value.
     */
    private val attentionChannel = BroadcastChannel<Double>(1)
    private val stateChannel = BroadcastChannel<IFocusHeadband.State>(1)

    init {
        init()
    }

    private fun getMockData(): Array<Double> {
        return mockAttentions[mockMode]
    }

    override val state: IFocusHeadband.State
        get() = IFocusHeadband.State.Contacted

    @SuppressLint("CheckResult")
    private fun init() {
        // The first value comes one second after construction, then one per second, computed on
        // the main thread.
        Observable.interval(1000, 1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // The modulo uses the current series' length, so the index stays in range after a
                // mode switch. With 12 values, the index goes 1 to 11 and then 0, so the first
                // value emitted is element 1.
                index = (index + 1) % getMockData().size
                getMockData()[index]
            }
            .subscribe { attentionChannel.trySend(it) }
    }

    override fun onAttention(): BroadcastChannel<Double> {
        return attentionChannel
    }

    override fun onMeditation(): BroadcastChannel<Double> {
        return attentionChannel
    }

    override fun onStateChange(): BroadcastChannel<IFocusHeadband.State> {
        return stateChannel
    }

    override fun connect() {

    }

    override fun disconnect() {
    }

    override val batteryLevel: Float
        get() = 1.0f

    override val firmwareVersion: String
        get() = ""

    override val id: String
        get() = "mock"

    override val ip: String
        get() = "192.168.1.129"

    override val name: String
        get() = "mock"

    override fun setLedColor(red: Int, green: Int, blue: Int) {

    }
}

/**
 * Persisted in shared preferences under "mock_mode", defaulting to 0, the high attention series.
 */
var mockMode: Int
    get() = SP.getInt("mock_mode", 0)
    set(value) {
        if (value >= 0) {
            // Negative values are ignored. Values past the end wrap, so with three series, setting
            // 4 stores 1.
            val newValue = if (value < mockAttentions.size) value else value % mockAttentions.size
            SP.edit { putInt("mock_mode", newValue) }
        }
    }

private val highAttention by lazy { arrayOf(65.0, 70.0, 75.0, 80.0, 85.0, 90.0, 95.0, 90.0, 85.0, 80.0, 75.0, 70.0) }

private val lowAttention by lazy { arrayOf(10.0, 15.0, 20.0, 25.0, 20.0, 15.0, 10.0, 0.5, 1.0, 1.5, 1.0, 0.5, 4.0, 8.0) }

private val waveAttention by lazy { arrayOf(85.0, 10.0, 15.0, 20.0, 25.0, 20.0, 15.0, 10.0, 15.0, 20.0, 25.0, 20.0, 15.0, 10.0) }

/**
 * This order is the index mockMode selects, and modeDescriptions below follows the same order.
 */
val mockAttentions by lazy { arrayOf(highAttention, lowAttention, waveAttention) }

val modeDescriptions by lazy { arrayOf("high attention mode", "low attention mode", "wave attention mode") }
