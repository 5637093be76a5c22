package fi.selbenix.common.appconfig.n3k

/**
 * JSON: an object with a "family" key is a [Value]; anything else is an expression giving a style.
 */
sealed class TextStyle {
    data class Value(val value: TextStyleValue) : TextStyle()
    data class Expression(val expr: ExpressionTreeNode) : TextStyle()
}

data class TextStyleValue(
    val color: ColorVariantsOrReference,
    val size: ExpressionTreeNode,
    val family: String,
    val style: FontStyle,
    val weight: Int,
    val alignment: TextAlignment,
    val extraHeight: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
)

/**
 * A text style template body; a field left out comes from base.
 */
data class TextStyleTemplate(
    val base: ExpressionTreeNode?,
    val alignment: ExpressionTreeNode?,
    val size: ExpressionTreeNode?,
    val family: ExpressionTreeNode?,
    val weight: ExpressionTreeNode?,
    val style: ExpressionTreeNode?,
    val color: ExpressionTreeNode?,
    val extraHeight: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
)
