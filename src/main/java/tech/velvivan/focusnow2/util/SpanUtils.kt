/*
 * Accumulates text in one SpannableStringBuilder and records where the latest piece starts. Each
 * style call spans from that start to the current end, so styles must follow the append they
 * target.
 */
package tech.velvivan.focusnow2.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan

/**
 * Builds styled text piece by piece: each style applies to the piece appended last.
 */
class SpanUtils {
    private val builder = SpannableStringBuilder()
    private var start = 0

    fun append(text: CharSequence): SpanUtils {
        start = builder.length
        builder.append(text)
        return this
    }

    fun appendLine(): SpanUtils = append("\n")

    /**
     * The newline is part of the piece, so a style set next also covers it.
     */
    fun appendLine(text: CharSequence): SpanUtils = append("$text\n")

    fun setFontSize(size: Int, isSp: Boolean): SpanUtils = span(AbsoluteSizeSpan(size, isSp))

    fun setForegroundColor(color: Int): SpanUtils = span(ForegroundColorSpan(color))

    fun create(): SpannableStringBuilder = builder

    private fun span(what: Any): SpanUtils {
        builder.setSpan(what, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }
}
