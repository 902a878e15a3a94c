/*
 * Maps an attention score to a screen color or a headband LED color, using the band edges 0, 35,
 * 65 and 100.
 */
@file:JvmName("HeadbandColorKt")

package tech.velvivan.headband

val levels = doubleArrayOf(0.0, 35.0, 65.0, 100.0)
val colors = intArrayOf(0xffe0e0e0.toInt(), 0xff457cfd.toInt(), 0xffff9d4b.toInt(), 0xfffa3a00.toInt())

/**
 * Takes the first edge not below the value: 50 gives index 2, 0 gives grey, and anything above 100
 * or NaN falls to the last color.
 */
fun Float.levelColor() = levels.indexOfFirst { this <= it }.let { if (it >= 0) colors[it] else colors.last() }
fun Double.levelColor() = levels.indexOfFirst { this <= it }.let { if (it >= 0) colors[it] else colors.last() }
/**
 * The comparisons are strict, so exactly 65 gives MID, and 0 or below gives BLACK.
 */
fun Double.getHeadbandColor(): HeadbandColor {
    return when {
        this > AttentionLevel.HIGH.leftValue -> HeadbandColor.HIGH
        this > AttentionLevel.MEDIUM.leftValue -> HeadbandColor.MID
        this > AttentionLevel.LOW.leftValue -> HeadbandColor.LOW
        else -> HeadbandColor.BLACK
    }
}
