/*
 * Immutable holder for seven typed values; equality, hashing and copy come from the data class.
 */
package fi.selbenix.common.utils

public data class Tuple7<A, B, C, D, E, F, G> public constructor(
    public val first: A,
    public val second: B,
    public val third: C,
    public val fourth: D,
    public val fifth: E,
    public val sixth: F,
    public val seventh: G
)
