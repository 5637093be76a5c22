/*
 * Macro that returns the last list element matching a condition, or null when none matches. It
 * first converts every element to a namespace. It then walks them from the end, evaluates the
 * condition tree with the current element bound to "element", and stops at the first true result.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asNamespace
import fi.selbenix.maggio.library.n3k.evaluate

object LastWhere : Macro {

    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2)
            throw RunError.BadNumberOfArguments(2, args.size)

        val value = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        if (value !is List<*>)
            throw RunError.ParameterConversionFailure(0, value, "List<*>")

        // Every element must be convertible to a namespace
        val elements = value.map {
            // A null or unconvertible element fails the whole call before any condition runs. The
            // error reports the entire list, not the single element.
            it?.asNamespace() ?: throw RunError.ParameterConversionFailure(0, value, "List<EvaluationNamespace>")
        }

        for (element in elements.reversed()) {
            val contextForElement = context.withOverlayNamespace(MapNamespace(mapOf("element" to element)))
            val conditionValue = evaluate(args[1], contextForElement)

            // A null or non-Boolean condition result raises an error instead of being skipped.
            if (conditionValue !is Boolean)
                throw RunError.ReturnValueConversionFailure(conditionValue, Boolean::class.toString())

            if (conditionValue)
                // Returns the converted namespace, not the raw list element.
                return element
        }

        return null
    }
}
