/*
 * Macro that applies an expression to an optional value. When the first argument evaluates to
 * null, it returns null without evaluating the second. Otherwise it evaluates the second with the
 * value bound to "optValue".
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

object OptMap : Macro {

    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2)
            throw RunError.BadNumberOfArguments(2, args.size)

        val value = evaluate(args[0], context) ?: return null
        val contextForValue = context.withOverlayNamespace(MapNamespace(mapOf("optValue" to value)))

        return evaluate(args[1], contextForValue)
    }
}
