/*
 * Script function that takes two numeric arguments and returns the first as a decimal string,
 * padded with leading zeros to the width given by the second.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

val zeroPadFunc = object : AnyFunc {

    override fun run(args: List<Any?>): Any? {
        if (args.size != 2)
            throw RunError.BadNumberOfArguments(2, args.size)

        val value = numberAsInt(args[0]) ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
        val paddingLength = numberAsInt(args[1]) ?: throw RunError.ParameterConversionFailure(1, args[1], Int::class.toString())

        return zeroPad(value.toInt(), paddingLength.toInt())
    }
}

/**
 * Width 3 turns 7 into "007". A width of zero or less skips formatting, because "%0" without a
 * positive width is not a valid format.
 */
private fun zeroPad(value: Int, paddingLength: Int): String =
    if (paddingLength <= 0) value.toString() else "%0${paddingLength}d".format(value)
