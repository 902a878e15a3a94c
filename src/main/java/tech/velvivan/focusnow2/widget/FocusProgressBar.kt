/*
 * Draws a horizontal pill-shaped bar: a base-coloured rounded rect, a coloured rounded rect whose
 * width follows the progress, and optional text at the bottom centre. onSizeChanged captures the
 * view size and builds both rects, and onDraw depends on those rects existing, so it needs
 * onSizeChanged to have run first. The three setters each clamp the progress, rebuild the inner
 * rect from the current width and post a redraw. They differ in how the fill colour is chosen and
 * whether text is set.
 */
package tech.velvivan.focusnow2.widget

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import tech.velvivan.commonlib.dp2px
import tech.velvivan.headband.AttentionLevel
import tech.velvivan.headband.appContext
import tech.velvivan.headbanddemo.R

class FocusProgressBar : View {
    companion object {
        private var TAG = "FocusProgressBar"
    }
    private var width = 0f
    private var height = 0f
    private var radius = 0f
    private var outerPaint: Paint? = null
    private var innerPaint: Paint? = null
    private var outerRectF: RectF? = null
    private var innerRectF: RectF? = null
    private var textPaint: Paint? = null
    /**
     * Progress values are fractions of this, so 0.5 fills half the width.
     */
    private var maxProgress = 1.0f
    private var currentProgress = 0f
    private var baseColor = resources.getColor(R.color.colorProcessBaseLight)
    private var progressColor = Color.parseColor("#FF9D4B")
    private var textColor = resources.getColor(R.color.focusTextColor2)
    /**
     * Drawn only when non-empty. Among the progress setters, only setProgressWithoutColor writes
     * it.
     */
    var progressStr: String = ""

    constructor(context: Context) : super(context) {
        init(null, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs, defStyleAttr, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(attrs, defStyleAttr, defStyleRes)
    }

    private fun init(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val blurMaskFilter = BlurMaskFilter(dp2px(10f).toFloat(), BlurMaskFilter.Blur.SOLID)
        outerPaint = Paint()
        innerPaint = Paint()
        outerPaint!!.isAntiAlias = true
        innerPaint!!.isAntiAlias = true
        outerPaint!!.color = baseColor
        innerPaint!!.color = progressColor
        outerPaint!!.style = Paint.Style.FILL
        innerPaint!!.style = Paint.Style.FILL
        // Initial corner radius. onSizeChanged replaces it with half the height, which makes the
        // ends fully round.
        radius = dp2px(10f).toFloat()
        textPaint = Paint()
        textPaint!!.isAntiAlias = true
        textPaint!!.color = textColor
        textPaint!!.textAlign = Paint.Align.CENTER
        textPaint!!.textSize = QMUIDisplayHelper.sp2px(appContext, 10).toFloat()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        Log.i(TAG, "onSizeChanged")
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()
        outerRectF = RectF(0f, 0f, width, height)
        // Rebuilds the inner rect from the stored progress. A progress set before layout, when
        // width was still 0, therefore gets its real width once the size is known.
        val tempWidth = width * currentProgress / maxProgress
        innerRectF = RectF(0f, 0f, tempWidth, height)
        radius = height / 2
    }

    override fun onDraw(canvas: Canvas) {
        //external rect
        canvas.drawRoundRect(outerRectF!!, radius, radius, outerPaint!!)
        //inner rect
        canvas.drawRoundRect(innerRectF!!, radius, radius, innerPaint!!)
        if (!TextUtils.isEmpty(progressStr)) {
            // The y value is the text baseline, so the text sits on the bottom edge of the bar,
            // centred horizontally.
            canvas.drawText(progressStr, width / 2, height, textPaint!!)
        }
    }

    /**
     * Values above maxProgress are ignored entirely. Zero or negative values clamp to 0. Values
     * between 0 and 0.25 are raised to 0.25, so for example 0.1 draws a quarter-filled bar. The
     * colour is picked from the clamped value times 100, so 0.1 is coloured as 25.
     */
    fun setProgress(progress: Double) {
        Log.i(TAG, "setProgress and progress ia $progress")
        if (progress > maxProgress) {
            return
        }
        currentProgress = progress.toFloat()
        if (currentProgress <= 0) {
            currentProgress = 0f
        } else if (currentProgress < 0.25) {
            currentProgress = 0.25f
        }
        innerRectF = RectF(0f, 0f, currentProgress / maxProgress * width, height)
        progressColor = getAttentionColorByLevel(currentProgress.toDouble() * 100)
        innerPaint!!.color = progressColor
        postInvalidate()
    }

    /**
     * Clamps the same way but keeps the current fill colour. The text uses the raw progress with
     * one decimal, e.g. 0.456 gives "45.6". At 0 the text is left as it was, not cleared.
     */
    fun setProgressWithoutColor(progress: Double) {
        Log.i(TAG, "setProgress and progress ia $progress")
        if (progress > maxProgress) {
            return
        }
        currentProgress = progress.toFloat()
        if (currentProgress <= 0) {
            currentProgress = 0f
        }
        if (currentProgress > 0f) {
            progressStr = String.format("%.1f", progress * 100)
        }
        innerRectF = RectF(0f, 0f, currentProgress / maxProgress * width, height)
        postInvalidate()
    }

    /**
     * The colour is the caller's, and there is no 0.25 minimum here.
     */
    fun setProgressWithColor(progress: Double, progressColor: Int) {
        Log.i(TAG, "setProgress and progress ia $progress")
        if (progress > maxProgress) {
            return
        }
        currentProgress = progress.toFloat()
        if (currentProgress <= 0) {
            currentProgress = 0f
        }
        this.progressColor = progressColor
        innerPaint!!.color = progressColor
        innerRectF = RectF(0f, 0f, currentProgress / maxProgress * width, height)
        postInvalidate()
    }

    /**
     * Checks HIGH first, then MEDIUM, each by its leftValue as an inclusive lower bound on a 0–100
     * scale. Anything below both thresholds gets LOW's colour.
     */
    private fun getAttentionColorByLevel(progress: Double): Int {
        // 根据当前百分比选择颜色
        return if (progress >= AttentionLevel.HIGH.leftValue) {
            AttentionLevel.HIGH.defaultColor
        } else if (progress >= AttentionLevel.MEDIUM.leftValue) {
            AttentionLevel.MEDIUM.defaultColor
        } else {
            AttentionLevel.LOW.defaultColor
        }
    }

    /**
     * The colour lasts only until a later setter changes it. setOuterColor is not reset by the
     * progress setters, but setInnerColor is overwritten by setProgress and setProgressWithColor.
     */
    fun setOuterColor(color: Int) {
        if (outerPaint != null) outerPaint!!.color = color
        postInvalidate()
    }

    fun setInnerColor(color: Int) {
        if (innerPaint != null) innerPaint!!.color = color
        postInvalidate()
    }
}
