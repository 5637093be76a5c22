package fi.selbenix.common.appconfig.n3k

/**
 * Lays content out once per element of source (bound as foreachItem, foreachIndex, foreachCount).
 */
data class ForEachNode(
    val includeIf: ExpressionTreeNode?,
    val source: ExpressionTreeNode,
    val content: ContainerContentNode,
    val childLayout: ChildLayout?,
    val flowAlignment: FlowAlignment?,
    val width: ExpressionTreeNode?,
)
