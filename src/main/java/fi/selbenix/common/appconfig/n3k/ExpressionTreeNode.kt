package fi.selbenix.common.appconfig.n3k

/**
 * An expression of the layout language, as parsed from the spec JSON (see GsonSetup):
 * a JSON primitive is a [Constant], an array a [ListLiteral], `{"name": "a.b"}` a [Name] path,
 * `{"operator": "+", "lhs": …, "rhs": …}` an [Operation] and `{"call": "f", "args": […]}` a [Call].
 * Evaluation lives in the engine (`fi.selbenix.maggio.library.n3k.evaluate`).
 */
sealed class ExpressionTreeNode {
    data class Constant(val value: Any?) : ExpressionTreeNode()

    data class Name(val path: List<String>) : ExpressionTreeNode()

    data class Operation(
        val operator: ExpressionOperator,
        val lhs: ExpressionTreeNode,
        val rhs: ExpressionTreeNode,
    ) : ExpressionTreeNode()

    data class Call(
        val function: List<String>,
        val arguments: List<ExpressionTreeNode>,
    ) : ExpressionTreeNode()

    data class ListLiteral(val items: List<ExpressionTreeNode>) : ExpressionTreeNode()
}
