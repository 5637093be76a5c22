/*
 * An immutable-by-copy rectangle in dp units that also serves as its own LayoutPoint. It offers
 * derived edges and centers, moving and inset copies, union and inclusive point containment, and
 * conversion to Android pixel Rects.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Rect
import fi.selbenix.common.RAssert

data class LayoutRect(
    override var x: Double,
    override var y: Double,
    var width: Double,
    var height: Double
) : LayoutPoint {

    /**
     * NaN is rejected only when the rectangle is constructed; later assignments to the var fields
     * are not checked here.
     */
    init {
        RAssert.assertWithoutBlock(!x.isNaN())
        RAssert.assertWithoutBlock(!y.isNaN())
        RAssert.assertWithoutBlock(!width.isNaN())
        RAssert.assertWithoutBlock(!height.isNaN())
    }

    val maxX: Double
        get() {
            return x + width
        }

    val maxY: Double
        get() {
            return y + height
        }

    val midX: Double
        get() {
            return x + width / 2.0
        }

    val midY: Double
        get() {
            return y + height / 2.0
        }

    /**
     * Returns the rectangle itself rather than a new point, so changes to its x or y show through
     * this value.
     */
    val origin: LayoutPoint
        get() {
            return this
        }

    val size: LayoutSize
        get() {
            return LayoutSize(width, height)
        }

    override fun moving(dx: Double, dy: Double): LayoutRect {
        return LayoutRect(x + dx, y + dy, width, height)
    }

    /**
     * Shrinks by the insets on each side, for example x 0, width 100 with left 10 and right 20
     * gives x 10, width 70; the width goes negative if the insets exceed it.
     */
    fun inset(insets: EdgeInsets): LayoutRect {
        return copy(
            x = x + insets.left,
            y = y + insets.top,
            width = width - insets.left - insets.right,
            height = height - insets.top - insets.bottom
        )
    }

    /**
     * Each edge goes through dpToPixels and is then truncated toward zero by toInt.
     */
    fun toAndroidRectInPixels(): Rect {
        return Rect(
            dpToPixels(x).toInt(),
            dpToPixels(y).toInt(),
            dpToPixels(x + width).toInt(),
            dpToPixels(y + height).toInt()
        )
    }

    /**
     * Writes into the caller's Rect instead of allocating a new one.
     */
    fun toAndroidRectInPixels(rect: Rect) {
        rect.set(
            dpToPixels(x).toInt(),
            dpToPixels(y).toInt(),
            dpToPixels(x + width).toInt(),
            dpToPixels(y + height).toInt()
        )
    }

    /**
     * Edges count as inside, so a point exactly on maxX or maxY is contained.
     */
    operator fun contains(point: LayoutPoint): Boolean {
        return point.x >= x &&
            point.y >= y &&
            point.x <= x + width &&
            point.y <= y + height
    }

    /**
     * Smallest rectangle covering both, for example (0, 0, 10, 10) with (5, 5, 10, 10) gives (0,
     * 0, 15, 15).
     */
    fun union(other: LayoutRect): LayoutRect {
        val minX = minOf(x, other.x)
        val minY = minOf(y, other.y)
        val maxX = maxOf(maxX, other.maxX)
        val maxY = maxOf(maxY, other.maxY)
        return LayoutRect(minX, minY, maxX - minX, maxY - minY)
    }

    companion object {
        fun make(x: Double, y: Double, size: Size): LayoutRect {
            return LayoutRect(x, y, size.width, size.height)
        }

        /**
         * A point is a zero-size rectangle at that position.
         */
        fun point(x: Double, y: Double): LayoutPoint {
            return LayoutRect(x, y, 0.0, 0.0)
        }

        val zero by lazy { LayoutRect(0.0, 0.0, 0.0, 0.0) }
    }

    override fun toString(): String {
        return "($x, $y - $width, $height)"
    }
}
