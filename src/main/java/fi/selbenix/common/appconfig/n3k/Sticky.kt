package fi.selbenix.common.appconfig.n3k

/**
 * slot evaluates to top or bottom; reserveSpace to a Boolean.
 */
data class Sticky(
    val slot: ExpressionTreeNode,
    val reserveSpace: ExpressionTreeNode?,
)
