package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

/**
 * isEmpty(value): true for null, an empty string or an empty list.
 */
internal val isEmptyFunc = AnyFunc { args ->
    if (args.size != 1) {
        throw RunError.BadNumberOfArguments(1, args.size)
    }

    when (val value = args[0]) {
        null -> true
        is String -> value.isEmpty()
        is List<*> -> value.isEmpty()
        else -> throw RunError.ParameterConversionFailure(0, value, "String or List")
    }
}

/**
 * isNil(value): true only for null.
 */
internal val isNilFunc = AnyFunc { args ->
    if (args.size != 1) {
        throw RunError.BadNumberOfArguments(1, args.size)
    }

    args[0] == null
}
