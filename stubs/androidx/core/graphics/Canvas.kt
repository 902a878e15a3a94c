// Stand-in for androidx.core's Canvas.withTranslation (core-ktx, served only as an AAR). See README.
package androidx.core.graphics

import android.graphics.Canvas

inline fun Canvas.withTranslation(x: Float, y: Float, block: Canvas.() -> Unit) {
    val count = save()
    translate(x, y)
    try {
        block()
    } finally {
        restoreToCount(count)
    }
}
