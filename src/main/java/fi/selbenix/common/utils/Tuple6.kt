/*
 * A value holding six typed parts, with data class equality, copy and destructuring.
 */
package fi.selbenix.common.utils

public data class Tuple6<A, B, C, D, E, F> public constructor(
    public val first: A,
    public val second: B,
    public val third: C,
    public val fourth: D,
    public val fifth: E,
    public val sixth: F
)
