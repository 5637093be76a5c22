/*
 * A rectangle of the layout tree whose size, position, colour and visibility are given as
 * expressions. It can carry tap targets through TappableNode.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * height is required; width defaults to the available width. A gradient replaces the background
 * colour.
 */
data class RectangleNode(
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val backgroundColor: ExpressionTreeNode?,
    val gradient: ParsedGradient?,
    val width: ExpressionTreeNode?,
    val height: ExpressionTreeNode,
    val midY: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
    override val tapTarget: ExpressionTreeNode?,
    override val tapTargets: List<ExpressionTreeNode>?,
    val positionSwitch: List<ConditionalPositionNode>?,
) : TappableNode {

    /**
     * An alternative position that applies when condition holds; each coordinate may be left out.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
        val midY: ExpressionTreeNode?,
    )
}
