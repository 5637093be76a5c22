package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import java.util.concurrent.ConcurrentHashMap

/**
 * A typeface at a size in points.
 */
data class FontDescriptor(val typeface: Typeface, val size: Double)

data class MeasuredFontDescriptor(val fontDescriptor: FontDescriptor, val metrics: Paint.FontMetrics)

/**
 * Font metrics in points (ascent negative, descent positive), cached per descriptor.
 */
class TypefaceMetrics {
    private val cache = ConcurrentHashMap<FontDescriptor, Paint.FontMetrics>()

    fun metricsForFontDescriptor(fontDescriptor: FontDescriptor): Paint.FontMetrics =
        cache.getOrPut(fontDescriptor) {
            TextPaint().apply {
                typeface = fontDescriptor.typeface
                textSize = fontDescriptor.size.toFloat()
            }.fontMetrics
        }
}
