/*
 * Formats a duration in milliseconds as m:ss or h:mm:ss, with minutes and seconds padded to two
 * digits.
 */
package tech.velvivan.videoplayer.util

fun Long.timeStr(): String {
    val timeSecond = this / 1000

    val minute = timeSecond / 60
    val hour = minute / 60
    val min = minute - hour * 60
    // For example, 3725000 ms gives 3725 s, minute 62, hour 1, min 2, second 5, so the result is
    // "1:02:05".
    val second = timeSecond - minute * 60

    return buildString {
        if (hour > 0) append("$hour:${min.numStr()}:")
        else append("$min:")
        append(second.numStr())
    }
}

fun Long.numStr() = if (this > 9) toString() else "0$this"
