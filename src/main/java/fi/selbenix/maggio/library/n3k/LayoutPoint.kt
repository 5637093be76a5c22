/*
 * Geometry value types for layout in points: a read-only point interface with a private immutable
 * implementation and a mutable data class, plus a size, edge insets and two plain pairs. A point
 * never moves itself: moving returns a new point, and toMutablePoint copies the coordinates when
 * they must be edited in place.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ParsedGradient

/**
 * A point in points (dp), x to the right and y down.
 */
interface LayoutPoint {
    val x: Double
    val y: Double

    /**
     * Returns a new point offset by dx and dy; the receiver is left as it is.
     */
    fun moving(dx: Double, dy: Double): LayoutPoint

    fun toMutablePoint(): MutableLayoutPoint = MutableLayoutPoint(x, y)

    companion object {
        val zero: LayoutPoint = FixedLayoutPoint(0.0, 0.0)

        /**
         * A gradient point is in unit coordinates of the frame.
         */
        fun fromGradientPoint(point: ParsedGradient.Point): LayoutPoint = FixedLayoutPoint(point.x, point.y)
    }
}

private data class FixedLayoutPoint(override val x: Double, override val y: Double) : LayoutPoint {
    override fun moving(dx: Double, dy: Double): LayoutPoint = FixedLayoutPoint(x + dx, y + dy)
}

data class MutableLayoutPoint(override var x: Double, override var y: Double) : LayoutPoint {
    /**
     * Also returns a new instance, so this mutable point is not changed; assign x or y to change
     * it in place.
     */
    override fun moving(dx: Double, dy: Double): MutableLayoutPoint = MutableLayoutPoint(x + dx, y + dy)
}

data class LayoutSize(var width: Double, var height: Double)

data class EdgeInsets(
    val top: Double,
    val left: Double,
    val bottom: Double,
    val right: Double,
) {
    /**
     * Sum of the horizontal insets, e.g. left 8 and right 4 give 12.
     */
    val width: Double get() = left + right

    val height: Double get() = top + bottom

    /**
     * The rounder is applied to each edge on its own, so the new width may differ from rounding
     * the old width.
     */
    fun rounded(rounder: (Double) -> Double): EdgeInsets =
        EdgeInsets(rounder(top), rounder(left), rounder(bottom), rounder(right))

    companion object {
        val zero = EdgeInsets(0.0, 0.0, 0.0, 0.0)

        fun uniform(value: Double) = EdgeInsets(value, value, value, value)

        // Takes horizontal first, but the constructor takes top first: directional(4.0, 2.0) gives
        // top 2, left 4, bottom 2, right 4.
        fun directional(horizontal: Double, vertical: Double) = EdgeInsets(vertical, horizontal, vertical, horizontal)
    }
}

data class Columns(val width: Double, val separator: Double, val sides: Double)

data class MinMax(val min: Double, val max: Double)
