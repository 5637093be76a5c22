package fi.selbenix.common.appconfig.n3k

/**
 * Text comes from source, else from join, else from concatenate. textStyle evaluates to a text
 * style; format names a date format (or "builtin.newsDateFormat").
 */
data class TextNode(
    val id: String?,
    val source: ExpressionTreeNode?,
    val join: TextNodeJoin?,
    val concatenate: List<TextNode>?,
    val textStyle: ExpressionTreeNode,
    val format: String?,
    val link: ExpressionTreeNode?,
    val content: String,
    val backgroundColor: ExpressionTreeNode?,
    val maxWidth: ExpressionTreeNode?,
    val width: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val firstBaseline: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
    val includeIf: ExpressionTreeNode?,
    override val tapTarget: ExpressionTreeNode?,
    override val tapTargets: List<ExpressionTreeNode>?,
    val positionSwitch: List<ConditionalPositionNode>?,
) : TappableNode {

    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
        val firstBaseline: ExpressionTreeNode?,
        val midY: ExpressionTreeNode?,
    )
}

/**
 * Evaluates each node once per element of source (bound as joinValue), with separator between.
 */
data class TextNodeJoin(
    val source: ExpressionTreeNode,
    val separator: ExpressionTreeNode,
    val each: List<TextNode>,
)
