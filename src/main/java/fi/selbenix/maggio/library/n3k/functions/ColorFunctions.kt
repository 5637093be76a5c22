/*
 * Expression functions that build a single color, a light/dark pair, or a color with its alpha
 * replaced. Each checks the argument count, converts arguments through colorFromAny and throws a
 * conversion error naming the failing index.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble
import fi.selbenix.maggio.library.n3k.parseColor

internal val colorSingleFunc = AnyFunc { args ->
    if (args.size != 1) {
        throw RunError.BadNumberOfArguments(1, args.size)
    }

    // A null argument passes through as null; the light/dark and alpha functions have no such
    // shortcut and throw instead.
    if (args[0] == null) {
        return@AnyFunc null
    }

    val col = colorFromAny(args[0])

    if (col == null) {
        throw RunError.ParameterConversionFailure(0, args[0], Color::class.toString())
    }

    return@AnyFunc ColorVariants.single(col)
}

internal val colorLightDarkFunc = AnyFunc { args ->
    if (args.size != 2) {
        throw RunError.BadNumberOfArguments(2, args.size)
    }

    val light = colorFromAny(args[0])

    if (light == null) {
        throw RunError.ParameterConversionFailure(0, args[0], Color::class.toString())
    }

    val dark = colorFromAny(args[1])

    if (dark == null) {
        throw RunError.ParameterConversionFailure(1, args[1], Color::class.toString())
    }

    return@AnyFunc ColorVariants(light, dark)
}

internal val colorWithAlphaFunc = AnyFunc { args ->
    if (args.size != 2) {
        throw RunError.BadNumberOfArguments(2, args.size)
    }

    val color = colorFromAny(args[0])

    if (color == null) {
        throw RunError.ParameterConversionFailure(0, args[0], Color::class.toString())
    }

    val alpha = args[1]?.asDouble()

    if (alpha == null) {
        throw RunError.ParameterConversionFailure(1, args[1], Double::class.toString())
    }

    // Alpha replaces the original alpha rather than scaling it, and is not clamped to any range.
    return@AnyFunc Color(color.red, color.green, color.blue, alpha)
}

/**
 * Reads the Int as 0xRRGGBBAA, one byte per channel scaled to 0..1; e.g. 0x336699FF gives red 0.2,
 * green 0.4, blue 0.6, alpha 1.0.
 */
private fun colorFromInt(i: Int): Color = Color(
    red = (i shr 24 and 0xFF) / 255.0,
    green = (i shr 16 and 0xFF) / 255.0,
    blue = (i shr 8 and 0xFF) / 255.0,
    alpha = (i and 0xFF) / 255.0,
)

internal fun colorFromAny(v: Any?): Color? = when (v) {
    null -> null
    is Int -> colorFromInt(v)
    is String -> parseColor(v)
    is Color -> v
    is DisplayColorVariants -> colorFromInt(v.light)
    else -> null
}
