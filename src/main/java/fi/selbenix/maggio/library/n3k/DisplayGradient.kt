/*
 * Holds the start and end points, type, colors and locations of one gradient.
 */
package fi.selbenix.maggio.library.n3k

data class DisplayGradient(
    val startPoint: LayoutPoint,
    val endPoint: LayoutPoint,
    val type: DisplayGradientType,
    val colors: List<DisplayColorVariants>,
    val locations: List<Double>,
)
