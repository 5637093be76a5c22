/*
 * Immutable holder for five typed values, with data-class equality and copy.
 */
package fi.selbenix.common.utils

public data class Tuple5<A, B, C, D, E> public constructor(
    public val first: A,
    public val second: B,
    public val third: C,
    public val fourth: D,
    public val fifth: E
)
