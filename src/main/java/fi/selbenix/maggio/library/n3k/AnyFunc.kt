package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * A function of the layout language; it receives its arguments already evaluated.
 */
fun interface AnyFunc {
    fun run(args: List<Any?>): Any?
}

/**
 * A macro of the layout language; it receives its argument expressions unevaluated and decides
 * what to evaluate, and in which context.
 */
interface Macro {
    fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any?
}
