package fi.selbenix.common.appconfig.n3k

/**
 * JSON: a number or expression (all sides), `{"horizontal": …, "vertical": …}` or
 * `{"top": …, "right": …, "bottom": …, "left": …}`.
 */
sealed class ElementPadding {
    data class Single(val padding: ParsedPadding) : ElementPadding()
    data class Directional(val horizontal: ParsedPadding, val vertical: ParsedPadding) : ElementPadding()
    data class AllSides(
        val top: ParsedPadding,
        val right: ParsedPadding,
        val bottom: ParsedPadding,
        val left: ParsedPadding,
    ) : ElementPadding()
}

/**
 * JSON: a number (points), `{"amount": n, "unit": "px"}`, or any other expression.
 */
sealed class ParsedPadding {
    data class Value(val amount: Double, val unit: SizeUnit) : ParsedPadding()
    data class Expression(val expr: ExpressionTreeNode) : ParsedPadding()
}
