/*
 * Holds four edge insets as floats, with horizontal and vertical totals.
 */
package fi.selbenix.editions.reader.editions.compose

data class Padding(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    /**
     * Computed once from the constructor values, so later reassignment doesn't change the edges.
     */
    var width = left + right

    var height = top + bottom

    companion object {
        val Zero = Padding(0f, 0f, 0f, 0f)
    }

    constructor(left: Int, top: Int, right: Int, bottom: Int) : this(
        left.toFloat(),
        top.toFloat(),
        right.toFloat(),
        bottom.toFloat()
    )
}
