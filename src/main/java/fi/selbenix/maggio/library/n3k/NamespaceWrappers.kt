package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable

/**
 * An asset pack image; width and height are its intrinsic size in points.
 */
data class EvaluationNamespaceDrawableWrapper(
    val drawable: Drawable,
    val valueScaler: ValueScaler,
) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "width" -> valueScaler.scalePixels(drawable.intrinsicWidth.toDouble())
        "height" -> valueScaler.scalePixels(drawable.intrinsicHeight.toDouble())
        else -> null
    }
}

/**
 * Metrics of a text style's font in points: size, ascent and descent (both positive) and
 * lineHeight.
 */
data class EvaluationNamespaceFontInfoWrapper(val textStyle: DisplayTextStyle) : EvaluationNamespace {
    override fun get(name: String): Any? {
        val metrics = textStyle.font.metrics
        return when (name) {
            "size" -> textStyle.font.fontDescriptor.size
            "ascent" -> -metrics.ascent.toDouble()
            "descent" -> metrics.descent.toDouble()
            "lineHeight" -> (metrics.descent - metrics.ascent).toDouble()
            else -> null
        }
    }
}

/**
 * The article's metered_paywall value ("metered" when absent) as "type", and one Boolean name per
 * kind: metered, no_access, free.
 */
data class EvaluationNamespaceMeteredPaywallAccessWrapper(val access: String?) : EvaluationNamespace {
    private val type: String = access ?: "metered"

    override fun get(name: String): Any? = when (name) {
        "type" -> type
        "metered", "no_access", "free" -> name == type
        else -> null
    }
}

/**
 * A positioned item's frame relative to its article; baselines fall back to the bottom edge.
 */
data class ArticleRelativePositionedItem(
    val frame: LayoutRect,
    val firstBaseline: Double?,
    val lastBaseline: Double?,
) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "x", "minX" -> frame.x
        "y", "minY" -> frame.y
        "width" -> frame.width
        "height" -> frame.height
        "maxX" -> frame.maxX
        "maxY" -> frame.maxY
        "midX" -> frame.midX
        "midY" -> frame.midY
        "baseline", "firstBaseline" -> firstBaseline?.let { frame.y + it } ?: frame.maxY
        "lastBaseline" -> lastBaseline?.let { frame.y + it } ?: frame.maxY
        else -> null
    }
}
