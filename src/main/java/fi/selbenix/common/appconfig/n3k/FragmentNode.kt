package fi.selbenix.common.appconfig.n3k

/**
 * source evaluates to the name of one of the spec's fragmentLayouts.
 */
data class FragmentNode(
    val includeIf: ExpressionTreeNode?,
    val source: ExpressionTreeNode,
)
