/*
 * Formats a date with the context's date formatters; a null date gives null instead of an error.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate
import java.util.Date

/**
 * dateFormat(date, format): the date formatted with a spec date format name or a pattern. A null
 * date gives null.
 */
object DateFormat : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2)
            throw RunError.BadNumberOfArguments(2, args.size)

        // A null date returns before the format argument is evaluated, so a bad format raises no
        // error then.
        val value = evaluate(args[0], context) ?: return null
        // Any other non-Date value fails as parameter 0.
        val date = value as? Date ?: throw RunError.ParameterConversionFailure(0, value, Date::class.toString())
        val format = evaluate(args[1], context)
        if (format !is String)
            throw RunError.ParameterConversionFailure(1, format, String::class.toString())

        return context.dateFormatters.formatDate(date, false, format, context)
    }
}
