/*
 * Screen-level layouts, each chosen by its conditional expression, that give the root width,
 * optional columns and a background colour.
 */
package fi.selbenix.common.appconfig.n3k

data class ScreenLayout(
    val conditional: ExpressionTreeNode,
    val content: ScreenLayoutContentNode,
)

data class ScreenLayoutContentNode(
    val rootWidth: Double?,
    val columns: ColumnsNode?,
    val backgroundColor: ExpressionTreeNode?,
) {
    data class ColumnsNode(
        val width: ExpressionTreeNode,
        val separator: ExpressionTreeNode,
        val sides: ExpressionTreeNode,
    )
}
