package fi.selbenix.common.appconfig.n3k

/**
 * Binding chunks that apply when the conditional holds; each chunk maps names to expressions.
 */
data class ConditionalBindings(
    val conditional: ExpressionTreeNode,
    val content: List<Map<String, ExpressionTreeNode>>,
)
