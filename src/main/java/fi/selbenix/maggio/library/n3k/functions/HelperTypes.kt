/*
 * Factories that wrap plain Kotlin functions as AnyFunc expression functions. Each wrapper checks
 * the argument count and converts each argument. On a bad argument it throws a RunError naming the
 * failing index and expected type, and only after all checks pass does it call the wrapped
 * function.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble

/**
 * Reified In0 supplies the type name for the error message; a null argument short-circuits to null
 * before convert0 runs.
 */
internal inline fun <reified In0 : Any, Out> makeFunc1(crossinline f: (In0) -> Out, crossinline convert0: (Any?) -> In0?): AnyFunc = AnyFunc { args ->
    if (args.size != 1) {
        throw RunError.BadNumberOfArguments(1, args.size)
    }

    if (args[0] == null) {
        return@AnyFunc null
    }

    val in0 = convert0(args[0])

    if (in0 == null) {
        throw RunError.ParameterConversionFailure(0, args[0], In0::class.toString())
    }

    return@AnyFunc f(in0)
}

/**
 * Unlike makeFunc1, null arguments are not passed through: they reach the converters, and a null
 * result from either one throws.
 */
internal inline fun <reified In0 : Any, reified In1 : Any, Out> makeFunc2(
    crossinline f: (
        In0,
        In1,
    ) -> Out,
    crossinline convert0: (Any?) -> In0?,
    crossinline convert1: (Any?) -> In1?,
): AnyFunc = AnyFunc { args ->
    if (args.size != 2) {
        throw RunError.BadNumberOfArguments(2, args.size)
    }

    val in0 = convert0(args[0])

    if (in0 == null) {
        throw RunError.ParameterConversionFailure(0, args[0], In0::class.toString())
    }

    val in1 = convert1(args[1])

    if (in1 == null) {
        throw RunError.ParameterConversionFailure(1, args[1], In1::class.toString())
    }

    return@AnyFunc f(in0, in1)
}

/**
 * Exact Ints are returned unchanged; other values go through asDouble and truncate toward zero, so
 * 2.9 gives 2 and -2.9 gives -2.
 */
internal fun numberAsInt(v: Any?): Int? {
    val vInt = v as? Int

    if (vInt != null) {
        return vInt
    }

    return v?.asDouble()?.toInt()
}

/**
 * Both arguments must convert to Double; a null argument fails with a conversion error rather than
 * yielding null.
 */
internal fun wrapDoubleDoubleDoubleFunc2(f: (Double, Double) -> Any?): AnyFunc = AnyFunc { args ->
    if (args.size != 2) {
        throw RunError.BadNumberOfArguments(2, args.size)
    }

    val a = args[0]?.asDouble()

    if (a == null) {
        throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
    }

    val b = args[1]?.asDouble()

    if (b == null) {
        throw RunError.ParameterConversionFailure(1, args[1], Double::class.toString())
    }

    return@AnyFunc f(a, b)
}

internal fun wrapDoubleDoubleFunc1(f: (Double) -> Any?): AnyFunc = AnyFunc { args ->
    if (args.size != 1) {
        throw RunError.BadNumberOfArguments(1, args.size)
    }

    if (args[0] == null) {
        return@AnyFunc null
    }

    val a = args[0]?.asDouble()

    if (a == null) {
        throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
    }

    return@AnyFunc f(a)
}

internal fun wrapIntBoolFunc1(f: (Int) -> Any?): AnyFunc = AnyFunc { args ->
    if (args.size != 1) {
        throw RunError.BadNumberOfArguments(1, args.size)
    }

    if (args[0] == null) {
        return@AnyFunc null
    }

    // Only an Int is accepted, with no numeric conversion, so 2.0 fails here while numberAsInt
    // would take it.
    val a = args[0] as? Int

    if (a == null) {
        throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
    }

    return@AnyFunc f(a)
}

internal fun wrapStringStringFunc1(f: (String) -> Any?): AnyFunc = AnyFunc { args ->
    if (args.size != 1) {
        throw RunError.BadNumberOfArguments(1, args.size)
    }

    if (args[0] == null) {
        return@AnyFunc null
    }

    // Strings are taken as-is; numbers or other values are not turned into text.
    val a = args[0] as? String

    if (a == null) {
        throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
    }

    return@AnyFunc f(a)
}
