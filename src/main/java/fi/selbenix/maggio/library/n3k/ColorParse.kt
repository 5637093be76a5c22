/*
 * Parses hex color strings in 3, 4, 6 or 8 digit form, with or without a leading #, into a Color
 * whose channels are scaled to 0..1. Invalid input is logged and yields null instead of throwing.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.Color

fun parse3Color(input: String): Color? {
    try {
        require(input.length == 3)

        val r = Integer.parseInt(input.substring(0, 1), 16).toDouble()
        val g = Integer.parseInt(input.substring(1, 2), 16).toDouble()
        val b = Integer.parseInt(input.substring(2, 3), 16).toDouble()

        // A single digit is expanded by multiplying its value by 17. For example, f gives 15*16+15
        // = 255, which is 1.0, and 8 gives 136/255.
        return Color((r * 16.0 + r) / 255.0, (g * 16 + g) / 255.0, (b * 16 + b) / 255.0, 1.0)
    } catch (e: Exception) {
        fi.selbenix.common.Log.warn("Failed to parse color input", e)
    }

    return null
}

/**
 * The fourth digit is alpha, expanded the same way as the color digits.
 */
fun parse4Color(input: String): Color? {
    try {
        require(input.length == 4)

        val r = Integer.parseInt(input.substring(0, 1), 16).toDouble()
        val g = Integer.parseInt(input.substring(1, 2), 16).toDouble()
        val b = Integer.parseInt(input.substring(2, 3), 16).toDouble()
        val a = Integer.parseInt(input.substring(3, 4), 16).toDouble()

        return Color((r * 16 + r) / 255.0, (g * 16 + g) / 255.0, (b * 16 + b) / 255.0, (a * 16 + a) / 255.0)
    } catch (e: Exception) {
        fi.selbenix.common.Log.warn("Failed to parse color input", e)
    }

    return null
}

fun parse6Color(input: String): Color? {
    try {
        require(input.length == 6)

        val r = Integer.parseInt(input.substring(0, 2), 16).toDouble()
        val g = Integer.parseInt(input.substring(2, 4), 16).toDouble()
        val b = Integer.parseInt(input.substring(4, 6), 16).toDouble()

        // Each channel uses two digits. For example, 80 is 128, which gives about 0.502; alpha is
        // fully opaque.
        return Color(r / 255.0, g / 255.0, b / 255.0, 1.0)
    } catch (e: Exception) {
        fi.selbenix.common.Log.warn("Failed to parse color input", e)
    }

    return null
}

/**
 * Digit order is red, green, blue, alpha, so the last pair sets opacity.
 */
fun parse8Color(input: String): Color? {
    try {
        require(input.length == 8)

        val r = Integer.parseInt(input.substring(0, 2), 16).toDouble()
        val g = Integer.parseInt(input.substring(2, 4), 16).toDouble()
        val b = Integer.parseInt(input.substring(4, 6), 16).toDouble()
        val a = Integer.parseInt(input.substring(6, 8), 16).toDouble()

        return Color(r / 255.0, g / 255.0, b / 255.0, a / 255.0)
    } catch (e: Exception) {
        fi.selbenix.common.Log.warn("Failed to parse color input", e)
    }

    return null
}

fun parseColor(input: String): Color? {
    var input = input
    // Only one leading # is removed. For example, ##abc keeps a # as its first of four characters,
    // so parse4Color fails on it and returns null.
    if (input.startsWith("#")) {
        input = input.drop(1)
    }

    return when (input.length) {
        3 -> {
            parse3Color(input)
        }

        4 -> {
            parse4Color(input)
        }

        6 -> {
            parse6Color(input)
        }

        8 -> {
            parse8Color(input)
        }

        else -> {
            // Other lengths, including empty input, return null without a log entry.
            null
        }
    }
}
