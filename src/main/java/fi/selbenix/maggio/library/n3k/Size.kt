/*
 * Immutable width and height pair with layout helpers: fit inside another size keeping the aspect
 * ratio, grow by insets, and round both sides the same way.
 */
package fi.selbenix.maggio.library.n3k

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

data class Size(val width: Double, val height: Double) {
    enum class RoundMode {
        UP,
        DOWN
    }

    fun aspectFitInEnclosing(other: Size): Size {
        // Example: 200x100 fitted into 300x300 gives min(200*300/100 = 600, 300) = 300, so the
        // height is 100*300/200 = 150.
        val fittedWidth = min(width * other.height / height, other.width)
        return Size(fittedWidth, height * fittedWidth / width)
    }

    fun grownBy(edgeInsets: EdgeInsets): Size =
        Size(width + edgeInsets.width, height + edgeInsets.height)

    fun rounded(mode: RoundMode): Size = when (mode) {
        RoundMode.DOWN -> Size(floor(width), floor(height))
        RoundMode.UP -> Size(ceil(width), ceil(height))
    }
}
