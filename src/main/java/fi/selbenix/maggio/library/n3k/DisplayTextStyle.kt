/*
 * Turns a spec text style into a display-ready style with alignment, a measured font, a color and
 * the raw spacing expressions. The first make either unwraps a literal or evaluates an expression,
 * then hands off to the second make. The second make resolves the color, evaluates the size,
 * builds a font descriptor from the context fonts and attaches typeface metrics. Failures along
 * the way are logged as warnings and yield null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleValue

data class DisplayTextStyle(
    val source: TextStyleValue?,
    val alignment: TextAlignment,
    val font: MeasuredFontDescriptor,
    val extraHeight: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val color: DisplayColorVariants,
) {
    companion object {
        /**
         * An expression may evaluate straight to a finished DisplayTextStyle, which is returned as
         * is, or to a TextStyleValue, which is then built like a literal.
         */
        fun make(
            specTextStyle: TextStyle,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext,
        ): DisplayTextStyle? {
            when (specTextStyle) {
                is TextStyle.Value -> {
                    return make(
                        specTextStyle.value,
                        log,
                        typefaceMetrics,
                        context,
                    )
                }
                is TextStyle.Expression -> {
                    val foundValue = evaluate(specTextStyle.expr, context)

                    val foundTextStyle = foundValue as? DisplayTextStyle

                    if (foundTextStyle != null) {
                        return foundTextStyle
                    }

                    // The raw value is checked only after the result proved not to be a finished
                    // style.
                    val foundInnerTextStyle = foundValue as? TextStyleValue

                    if (foundInnerTextStyle != null) {
                        return make(foundInnerTextStyle, log, typefaceMetrics, context)
                    } else {
                        // Any other result, including null, ends the build, and the text
                        // placeholder stands in for null in the logged map.
                        log.warn("Text style expression value was not a TextStyleValue", null, mapOf("value" to (foundValue ?: "(null)")))

                        return null
                    }
                }
            }
        }

        /**
         * Three steps must succeed in order (color, numeric size, font descriptor), and each
         * returns null with a warning if it fails.
         */
        fun make(
            textStyleValue: TextStyleValue,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext,
        ): DisplayTextStyle? {
            // The key is added before the try, so the finally block pops it on success, on early
            // null returns and on caught exceptions alike.
            log.addContextKey("textStyleValue", textStyleValue)
            try {
                // A literal color wins; otherwise look the referenced color up in the namespace
                val color = textStyleValue.color.asValue?.let { DisplayColorVariants.specColors(it.variants) } ?: run {
                    val ref = textStyleValue.color.asRef

                    // An empty reference counts as no reference, and a namespace value of another
                    // type also becomes null through the safe cast.
                    if (ref != null && ref.reference.isNotEmpty()) {
                        context.namespace.value(ref.reference) as? DisplayColorVariants
                    } else {
                        null
                    }
                }

                if (color == null) {
                    log.warn("Didn't find color in text style")

                    return null
                }

                // The build stops if the size evaluates to null or forceAsDouble gives null.
                val sizeValue = evaluate(textStyleValue.size, context)
                val sizeDouble = sizeValue?.let { forceAsDouble(it) }

                if (sizeDouble == null) {
                    log.warn("Didn't find valid size in text style")

                    return null
                }

                val fontDescriptor = context.fonts.fontDescriptor(textStyleValue, sizeDouble)

                if (fontDescriptor == null) {
                    log.warn("Could not create font descriptor from text style")

                    return null
                }

                // Metrics are fetched for the resolved descriptor and bundled with it in the
                // MeasuredFontDescriptor.
                val fontMetric = typefaceMetrics.metricsForFontDescriptor(fontDescriptor)

                // The extra height, letter spacing, line height and line spacing stay unevaluated
                // expressions; only the color, size and font are resolved here.
                return DisplayTextStyle(
                    source = textStyleValue,
                    alignment = textStyleValue.alignment,
                    extraHeight = textStyleValue.extraHeight,
                    font = MeasuredFontDescriptor(fontDescriptor, fontMetric),
                    letterSpacing = textStyleValue.letterSpacing,
                    lineHeightMultiplier = textStyleValue.lineHeightMultiplier,
                    lineSpacing = textStyleValue.lineSpacing,
                    color = color,
                )
            } catch (exception: Exception) {
                // Exceptions from evaluation or lookups are logged and turned into null, like the
                // other failure paths.
                log.warn("Caught an exception trying to create a DisplayTextStyle", exception)

                return null
            } finally {
                log.popContext()
            }
        }
    }
}
