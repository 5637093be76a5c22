/*
 * Maps an alignment name to a TextAlignment value for expressions, passing null through and
 * rejecting unknown names.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

internal val textAlignmentFunc: AnyFunc = AnyFunc { args ->
    if (args.size != 1) {
        throw RunError.BadNumberOfArguments(1, args.size)
    }

    if (args[0] == null) {
        return@AnyFunc null
    }

    // Matching is exact and case-sensitive: "Left", " left" or a non-String argument all fall to
    // null and throw.
    val textAlignment: TextAlignment? = when (args[0]) {
        "left" -> TextAlignment.LEFT
        "center" -> TextAlignment.CENTER
        "right" -> TextAlignment.RIGHT
        "justified" -> TextAlignment.JUSTIFIED
        else -> null
    }

    if (textAlignment == null) {
        throw RunError.ParameterConversionFailure(0, args[0], TextAlignment::class.toString())
    }

    return@AnyFunc textAlignment
}
