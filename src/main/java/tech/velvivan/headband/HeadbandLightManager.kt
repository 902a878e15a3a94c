/*
 * Controls a headband's forehead LED. Each time the state becomes Connected, it shows white or
 * turns off, based on the enable_attention_light preference. Listening starts in the constructor
 * on GlobalMainScope, so destroy() is what stops it.
 */
package tech.velvivan.headband

import io.reactivex.disposables.CompositeDisposable

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import tech.velvivan.focusheadband.IFocusHeadband
import tech.velvivan.headband.deprecated.PreferenceUtil
import tech.velvivan.headband.ext.GlobalMainScope
import tech.velvivan.headband.ext.consumeEachAsync

import timber.log.Timber

class HeadbandLightManager constructor(private val headband: IFocusHeadband) {
    private val compositeDisposable = CompositeDisposable()
    private var job: Job? = null

    init {
        job = GlobalMainScope.launch {
            headband.onStateChange().consumeEachAsync(
                this,
                { headband.state }) {
                when (it) {
                    IFocusHeadband.State.Connected -> setForeheadDefaultColor()
                    else -> {
                    }
                }
            }
        }
    }


    private fun setForeheadLEDLight(color: HeadbandColor) {
        Timber.d("setForeheadLEDLight color is $color")
        // Red is sent unchanged while green and blue are scaled down: WHITE becomes 255, 140, 220
        // and BLACK stays 0, 0, 0.
        val green = color.G * 140 / 255
        val blue = color.B * 220 / 255
        headband.setLedColor(color.R, green, blue).let { Timber.d("set color $color $it") }
    }

    fun setForeheadDefaultColor() {
        // A missing preference counts as enabled.
        val enableAttentionLight = PreferenceUtil.get(appContext, "enable_attention_light", true) as Boolean
        if (enableAttentionLight) {
            setForeheadLEDLight(HeadbandColor.WHITE)
        } else {
            setForeheadLEDLight(HeadbandColor.BLACK)
        }
    }


    /**
     * Cancels the state-listening job that init started.
     */
    fun destroy() {
        compositeDisposable.clear()
        job?.cancel()
    }
}
