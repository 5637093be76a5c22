/*
 * Expression function returning a String's length in user-perceived characters or a List's element
 * count; null passes through and other types throw.
 */
package fi.selbenix.maggio.library.n3k.functions

import android.icu.text.BreakIterator
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

internal val lengthFunc = AnyFunc { args ->
    if (args.size != 1) {
        throw RunError.BadNumberOfArguments(1, args.size)
    }

    if ((args[0] == null)) {
        return@AnyFunc null
    }

    val length: Number? = when (val v = args[0]) {
        is String -> stringLength(v)
        is List<*> -> v.size
        else -> null
    }

    if (length == null) {
        throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
    }

    return@AnyFunc length.toInt()
}

private fun stringLength(v: String): Int {
    // Counts grapheme clusters, so "e" followed by a combining accent counts as 1 though
    // String.length is 2; an empty string yields 0.
    val graphemeIterator = BreakIterator.getCharacterInstance().apply {
        setText(v)
    }

    var length = 0

    while (graphemeIterator.next() != BreakIterator.DONE) {
        length += 1
    }

    return length
}
