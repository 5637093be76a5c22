/*
 * A value holding four typed parts, with data class equality and copy.
 */
package fi.selbenix.common.utils

public data class Tuple4<A, B, C, D> public constructor(
    public val first: A,
    public val second: B,
    public val third: C,
    public val fourth: D
)
