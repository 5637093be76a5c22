/*
 * Macro that keeps the list elements for which a condition expression evaluates to true. The list
 * argument is evaluated once in the caller's context. The condition stays an unevaluated tree and
 * is evaluated again for each element, with that element bound to "element" in an overlay
 * namespace. Kept elements stay in input order.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

object Filter : Macro {

    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2)
            throw RunError.BadNumberOfArguments(2, args.size)

        // A null list is an error, not an empty result.
        val value = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        if (value !is List<*>)
            throw RunError.ParameterConversionFailure(0, value, "List<*>")

        val outputList = mutableListOf<Any?>()

        for (element in value) {
            val contextForElement = context.withOverlayNamespace(MapNamespace(mapOf("element" to element)))
            val conditionValue = evaluate(args[1], contextForElement)

            // A non-Boolean result, null included, aborts the whole filter instead of counting as
            // false.
            if (conditionValue !is Boolean)
                throw RunError.ReturnValueConversionFailure(conditionValue, Boolean::class.toString())

            if (conditionValue)
                outputList += element
        }

        return outputList
    }
}
