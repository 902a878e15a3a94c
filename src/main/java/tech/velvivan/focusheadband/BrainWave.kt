/*
 * Immutable holder for one reading of six named brain-wave band values.
 */
package tech.velvivan.focusheadband

data class BrainWave(
    val delta: Double,
    val theta: Double,
    val alpha: Double,
    val lowBeta: Double,
    val highBeta: Double,
    val gamma: Double
)
