/*
 * Holds a shadow's color variants, radius and offset as immutable values.
 */
package fi.selbenix.maggio.library.n3k

data class DisplayShadow(
    val color: DisplayColorVariants,
    val radius: Double,
    val offset: Size,
)
