package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import kotlin.math.ceil
import kotlin.math.floor

val roundFunc: AnyFunc = wrapDoubleDoubleFunc1(::schoolbookRound)

/**
 * Rounds towards the nearest whole number, halves away from zero.
 * Examples:
 * 2.5 -> 3
 * -2.5 -> -3
 */
internal fun schoolbookRound(v: Double): Double {
    var x = v
    // Shifting by 0.5 and then truncating toward zero rounds halves outward: 2.5→3.0→3,
    // -2.5→-3.0→-3, 2.4→2.9→2.
    x += if (x > 0.0) 0.5 else -0.5

    // NaN and infinities are returned unchanged.
    if (x.isNaN() || x.isInfinite()) {
        return x
    }

    return if (x > 0.0) {
        floor(x)
    } else {
        ceil(x)
    }
}
