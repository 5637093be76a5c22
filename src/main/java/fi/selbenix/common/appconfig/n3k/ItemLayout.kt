package fi.selbenix.common.appconfig.n3k

/**
 * A title, article or banner layout, chosen when its conditional holds.
 */
data class ItemLayout(
    val conditional: ExpressionTreeNode,
    val content: StylingContentNode,
)
