package tech.velvivan.headband

import androidx.core.content.edit
import tech.velvivan.commonlib.util.SP

/**
 * Defaults to index 0, the high attention series, when nothing is stored yet.
 */
var mockMode: Int
    get() = SP.getInt("mock_mode", 0)
    set(value) {
        // Negative values are ignored, keeping the stored mode.
        if (value >= 0) {
            // Values past the end wrap to a valid index, e.g. 4 with three series stores 1.
            val newValue = if (value < mockAttentions.size) value else value % mockAttentions.size
            SP.edit { putInt("mock_mode", newValue) }
        }
    }

private val highAttention by lazy { arrayOf(65.0, 70.0, 75.0, 80.0, 85.0, 90.0, 95.0, 90.0, 85.0, 80.0, 75.0, 70.0) }

private val lowAttention by lazy { arrayOf(10.0, 15.0, 20.0, 25.0, 20.0, 15.0, 10.0, 0.5, 1.0, 1.5, 1.0, 0.5, 4.0, 8.0) }

private val waveAttention by lazy { arrayOf(85.0, 10.0, 15.0, 20.0, 25.0, 20.0, 15.0, 10.0, 15.0, 20.0, 25.0, 20.0, 15.0, 10.0) }

val mockAttentions by lazy { arrayOf(highAttention, lowAttention, waveAttention) }

val modeDes by lazy { arrayOf("high attention mode", "low attention mode", "wave attention mode") }
