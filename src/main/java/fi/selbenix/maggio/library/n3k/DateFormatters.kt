package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The spec's named date formats. Each is an expression that gives a SimpleDateFormat pattern; it
 * sees the date as "date" and whether it has no time of day as "isDateOnly". A format that is not
 * a name of the spec is used as a pattern itself.
 */
class DateFormatters(private val formats: Map<String, ExpressionTreeNode>) {
    /**
     * Each name evaluates to itself, so expressions can hand a format name to dateFormat.
     */
    val specDateFormats: Map<String, Any?> = formats.keys.associateWith { it }

    fun formatDate(date: Date, isDateOnly: Boolean, format: String, context: EvaluationContext): String {
        val pattern = formats[format]?.let { node ->
            val names = MapNamespace(mapOf("date" to date, "isDateOnly" to isDateOnly))
            when (val value = evaluate(node, context.withOverlayNamespace(names))) {
                is String -> value
                null -> throw EvaluationError.MissingValue(node)
                else -> throw badType(node, String::class, value::class)
            }
        } ?: format
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }

    companion object {
        fun makeFromLayoutSpec(spec: LayoutSpecification): DateFormatters = DateFormatters(spec.dateFormats)
    }
}
