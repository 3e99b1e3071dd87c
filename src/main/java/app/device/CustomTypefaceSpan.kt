package app.device

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/** A [TypefaceSpan] that draws with a given [typeface] (for example a font resource); null keeps the text's own. */
class CustomTypefaceSpan(family: String, private val typeface: Typeface?) : TypefaceSpan(family) {

    /**
     * Drawing and measuring both use the typeface, so measured widths match the drawn text.
     */
    override fun updateDrawState(ds: TextPaint) = apply(ds)

    override fun updateMeasureState(paint: TextPaint) = apply(paint)

    private fun apply(paint: Paint) {
        // A null typeface leaves the paint's current typeface unchanged.
        typeface?.let { paint.typeface = it }
    }
}
