/*
 * Describes a configured video element whose properties are held as ExpressionTreeNode values,
 * with only source required, plus fallback images and a list of positions that each apply under a
 * condition.
 */
package fi.selbenix.common.appconfig.n3k

data class VideoNode(
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val backgroundColor: ExpressionTreeNode?,
    val source: ExpressionTreeNode,
    val width: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val fallbackImages: List<DataNode>?,
    val loop: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
    val positionSwitch: List<ConditionalPositionNode>?,
) {
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
        val midY: ExpressionTreeNode?,
    )
}
