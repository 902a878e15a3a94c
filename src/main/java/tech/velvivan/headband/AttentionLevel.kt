/*
 * Splits an attention score into three bands that share their edges at 35 and 65, each with a
 * screen color, a headband LED color and a text resource.
 */
package tech.velvivan.headband

import android.graphics.Color

import tech.velvivan.headbanddemo.R

enum class AttentionLevel(
    val leftValue: Double,
    val rightValue: Double,
    val defaultColor: Int,
    val headbandColor: HeadbandColor,
    val descriptionId: Int
) {
    LOW(0.0, 35.0, Color.parseColor("#297DFC"), HeadbandColor.LOW, R.string.trackStatus1),
    MEDIUM(35.0, 65.0, Color.parseColor("#FF9D4B"), HeadbandColor.MID, R.string.trackStatus2),
    HIGH(65.0, 100.0, Color.parseColor("#FA3A00"), HeadbandColor.HIGH, R.string.trackStatus4),
}
