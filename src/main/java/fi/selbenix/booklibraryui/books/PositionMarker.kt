package fi.selbenix.booklibraryui.books

/**
 * A reading position in a book of the old text format: chapter, paragraph, span and character,
 * plus the share of the book read before it. Markers compare by their indices.
 */
class PositionMarker @JvmOverloads constructor(
    val chapterIndex: Long,
    val paragraphIndex: Long,
    val spanIndex: Long,
    val characterIndex: Long,
    val progress: Double = 0.0,
) : Comparable<PositionMarker> {
    constructor(chapterIndex: Int, paragraphIndex: Int, spanIndex: Int, characterIndex: Int) :
        this(chapterIndex.toLong(), paragraphIndex.toLong(), spanIndex.toLong(), characterIndex.toLong())

    /** -1, 0 or 1, as the marker lies before, at or after [other]. */
    override fun compareTo(other: PositionMarker): Int =
        compareValuesBy(this, other, { it.chapterIndex }, { it.paragraphIndex }, { it.spanIndex }, { it.characterIndex })
            .coerceIn(-1, 1)

    override fun equals(other: Any?): Boolean = other is PositionMarker && compareTo(other) == 0

    override fun hashCode(): Int = listOf(chapterIndex, paragraphIndex, spanIndex, characterIndex).hashCode()

    override fun toString(): String = "PositionMarker($chapterIndex, $paragraphIndex, $spanIndex, $characterIndex, $progress)"

    companion object {
        @JvmStatic
        fun beginningPositionMarker(): PositionMarker = PositionMarker(0L, 0L, 0L, 0L, 0.0)
    }
}
