/*
 * A drop shadow whose colour, radius and offsets are all expressions.
 */
package fi.selbenix.common.appconfig.n3k

data class ElementShadow(
    val color: ExpressionTreeNode,
    val radius: ExpressionTreeNode,
    val offsetX: ExpressionTreeNode,
    val offsetY: ExpressionTreeNode,
)
