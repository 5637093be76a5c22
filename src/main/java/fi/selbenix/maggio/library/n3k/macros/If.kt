/*
 * Macro for a conditional: it evaluates the first argument, which must be a Boolean, then
 * evaluates and returns only the chosen branch, so the other branch never runs.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

object If : Macro {

    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 3)
            throw RunError.BadNumberOfArguments(3, args.size)

        // A null condition raises a missing-value error rather than a type error.
        val conditionValue = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        if (conditionValue !is Boolean)
            throw RunError.ParameterConversionFailure(0, conditionValue, Boolean::class.toString())

        return evaluate(if (conditionValue) args[1] else args[2], context)
    }
}
