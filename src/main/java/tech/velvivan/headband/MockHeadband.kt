package tech.velvivan.headband

import android.annotation.SuppressLint

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.channels.BroadcastChannel

import tech.velvivan.focusheadband.IFocusHeadband

/**
 * Every property is fixed; only attention changes, replaying a table.
 */
class MockHeadband: IFocusHeadband {
    private var index = 0
    private val attentionChannel = BroadcastChannel<Double>(1)
    private val stateChannel = BroadcastChannel<IFocusHeadband.State>(1)

    init {
        init()
    }

    private fun getMockData(): Array<Double> {
        return mockAttentions[mockMode]
    }

    /**
     * Always Contacted; stateChannel never receives a value.
     */
    override val state: IFocusHeadband.State
        get() = IFocusHeadband.State.Contacted

    @SuppressLint("CheckResult")
    private fun init() {
        // Emits one second after creation, then every second; the subscription is never disposed.
        Observable.interval(1000, 1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // The index advances before the read, so with four values the order is 1, 2, 3, 0,
                // 1, and so on.
                index = (index + 1) % getMockData().size
                getMockData()[index]
            }
            .subscribe { attentionChannel.offer(it) }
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
