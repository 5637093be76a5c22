package fi.selbenix.common.appconfig.n3k

/**
 * A node that can carry tap targets; tapTargets wins when both are given.
 */
interface TappableNode {
    val tapTarget: ExpressionTreeNode?
    val tapTargets: List<ExpressionTreeNode>?
}
