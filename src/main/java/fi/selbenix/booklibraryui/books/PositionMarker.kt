package fi.selbenix.booklibraryui.books

/**
 * A reading position in an EPUB: chapter, paragraph, span and character, with the book's read
 * fraction (0..1) when known. Markers order by their place in the book; progress does not count.
 */
data class PositionMarker @JvmOverloads constructor(
    val chapterIndex: Long,
    val paragraphIndex: Long,
    val spanIndex: Long,
    val characterIndex: Long,
    val progress: Double = 0.0,
) : Comparable<PositionMarker>, java.io.Serializable {

    override fun compareTo(other: PositionMarker): Int =
        compareValuesBy(this, other, { it.chapterIndex }, { it.paragraphIndex }, { it.spanIndex }, { it.characterIndex })

    companion object {
        @JvmStatic
        fun beginningPositionMarker() = PositionMarker(0, 0, 0, 0, 0.0)
    }
}
