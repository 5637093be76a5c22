/*
 * Looks up a String key in a namespace argument and returns the value found.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.EvaluationNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asNamespace

val getAttrFunc: AnyFunc = AnyFunc { args ->
    if (args.size != 2) {
        throw RunError.BadNumberOfArguments(2, args.size)
    }

    val namespace = args[0]?.asNamespace()

    if (namespace == null) {
        throw RunError.ParameterConversionFailure(0, args[0], EvaluationNamespace::class.toString())
    }

    val key = args[1] as? String

    if (key == null) {
        throw RunError.ParameterConversionFailure(1, args[1], String::class.toString())
    }

    // Unknown keys return whatever the namespace gives, e.g. null from ViewInfo for anything but
    // "width".
    return@AnyFunc namespace[key]
}
