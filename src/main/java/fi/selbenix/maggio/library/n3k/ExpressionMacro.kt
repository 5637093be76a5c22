/*
 * Evaluates each argument in the caller's context, binds results to template parameters by
 * position, then evaluates the stored expression with those bindings overlaid; zip drops surplus
 * arguments or parameters.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

internal data class ExpressionMacro(
    val expression: ExpressionTreeNode,
    val templateParams: List<String>,
) : Macro {

    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        val evaluatedArgs = args.map { evaluate(it, context) }
        val mapped = templateParams.zip(evaluatedArgs).toMap()
        return evaluate(expression, context.withOverlayNamespace(MapNamespace(mapped)))
    }
}
