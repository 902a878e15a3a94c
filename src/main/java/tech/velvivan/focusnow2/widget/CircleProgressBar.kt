/*
 * Draws a ring progress indicator with the percentage written in its centre. The size comes from
 * the 140dp default in onMeasure. onSizeChanged derives the ring radius from that size. onDraw
 * then paints a white full ring, a coloured arc over it starting at the top, and a centred text
 * label. Setting progress or progressColor triggers a redraw.
 */
package tech.velvivan.focusnow2.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.withTranslation
import tech.velvivan.commonlib.dp2px
import tech.velvivan.commonlib.dp2pxf

class CircleProgressBar @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * The value is treated as a fraction. The arc sweeps 360 * progress degrees and the label
     * shows 100 * progress, so 1f is a full ring labelled "100.0%". It redraws only when the value
     * actually changes.
     */
    var progress = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private var radius = 0f

    var progressColor = 0xff4e6c6a.toInt()
        set(value) {
            field = value
            progressPaint.color = field
            invalidate()
        }

    /**
     * The stroke is 7dp. Its half is used to inset the arc so the thick stroke stays inside the
     * view bounds.
     */
    private val strokeW by lazy { context.dp2pxf(7f) }
    private val halfStrokeWidth by lazy { strokeW / 2.0f }

    private val backgroundPaint by lazy {
        Paint().apply {
            color = 0xffffffff.toInt()
            style = Paint.Style.STROKE
            strokeWidth = strokeW
            isAntiAlias = true
        }
    }

    private val progressPaint by lazy {
        Paint().apply {
            color = progressColor
            style = Paint.Style.STROKE
            strokeWidth = strokeW
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }
    }
    private val textPaint by lazy {
        TextPaint().apply {
            color = 0xffffffff.toInt()
            isAntiAlias = true
            textSize = context.dp2pxf(30f)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Uses the smaller side so the background ring fits. Subtracting one stroke width keeps
        // the outer edge inside. For example, 140px minus 7px gives a radius of 66.5px.
        val d = (if (w >= h) h else w).toFloat()
        radius = (d - strokeW) / 2.0f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Falls back to 140dp on each axis unless the parent's spec forces or limits the size.
        val w = resolveSize(context.dp2px(140f), widthMeasureSpec)
        val h = resolveSize(context.dp2px(140f), heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        if (width > 0 && height > 0) {
            canvas.drawCircle(
                    width / 2.0f, height / 2.0f, radius, backgroundPaint)
            // 270 degrees is the top of the oval, and the positive sweep runs clockwise. The
            // bounds span the full width and height, inset by half the stroke.
            canvas.drawArc(halfStrokeWidth,
                    halfStrokeWidth,
                    width - halfStrokeWidth,
                    height - halfStrokeWidth,
                    270.0f,
                    360.0f * progress,
                    false,
                    progressPaint)
            // Formats with one decimal, e.g. progress 0.423 gives "42.3%".
            val progressStr = SpannableString.valueOf(String.format("%.1f%%", 100 * progress))
            // Covers the range from length-2 to length-1, which is the digit just before '%' ("3"
            // in "42.3%"). That digit is drawn at half size.
            progressStr.setSpan(RelativeSizeSpan(0.5f), progressStr.length - 2, progressStr.length - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            // Before API 23 the StaticLayout constructor is used. Newer versions use
            // StaticLayout.Builder. Both centre the text across the full view width.
            val textLayout = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                StaticLayout(progressStr, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f,
                        0f, false)
            } else {
                StaticLayout.Builder.obtain(progressStr, 0, progressStr.length, textPaint, width)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER).build()
            }
            // Offsets the layout so its text block is vertically centred in the view.
            val y = (height - textLayout.height) / 2f
            canvas.withTranslation(0f, y) {
                textLayout.draw(this)
            }
        }
    }
}
