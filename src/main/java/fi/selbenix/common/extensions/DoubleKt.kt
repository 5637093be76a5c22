package fi.selbenix.common.extensions

import kotlin.math.abs

private const val EPSILON = 1e-6

/** Equal within a small tolerance, for values that come out of floating point arithmetic. */
fun Double.almostEquals(other: Double): Boolean = abs(this - other) < EPSILON

fun Double.isAlmostZero(): Boolean = almostEquals(0.0)
