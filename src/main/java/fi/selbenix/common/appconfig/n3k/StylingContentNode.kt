/*
 * Holds the parsed styling and layout settings of one content element as immutable data. Most
 * settings are ExpressionTreeNode trees rather than literal values, and only bindings, columnSpan,
 * content and squeezeOrder are non-null. The class meets TappableNode through the overridden
 * tapTarget and tapTargets properties.
 */
package fi.selbenix.common.appconfig.n3k

data class StylingContentNode(
    val anchor: ExpressionTreeNode?,
    val backgroundColor: ExpressionTreeNode?,
    val bindings: List<Map<String, ExpressionTreeNode>>,
    val borderColor: ExpressionTreeNode?,
    val borderWidth: ExpressionTreeNode?,
    val cornerRadius: ExpressionTreeNode?,
    val columnSpan: ExpressionTreeNode,
    val content: ContainerContentNode,
    val float: FloatSide?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val minHeight: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val rowScrollEnabled: ExpressionTreeNode?,
    val scrollBackgroundColor: ExpressionTreeNode?,
    val shadow: ElementShadow?,
    val squeezeOrder: List<String>,
    val sticky: Sticky?,
    override val tapTarget: ExpressionTreeNode?,
    override val tapTargets: List<ExpressionTreeNode>?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) : TappableNode {

    /**
     * One entry of positionSwitch: a condition expression paired with x and y expressions, either
     * of which may be null.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
