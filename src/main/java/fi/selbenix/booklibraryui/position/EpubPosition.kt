/*
 * Holds a reading position inside an EPUB as chapter, paragraph, span and character indices plus a
 * progress fraction, with Gson mapping the indices to snake_case JSON keys. It converts in both
 * directions with PositionMarker by copying the same five values in the same order.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName

import fi.selbenix.booklibraryui.books.PositionMarker

data class EpubPosition(
    @SerializedName("chapter_index")
    val chapterIndex: Long,
    @SerializedName("paragraph_index")
    val paragraphIndex: Long,
    @SerializedName("span_index")
    val spanIndex: Long,
    @SerializedName("character_index")
    val characterIndex: Long,
    val progress: Double
) {
    /**
     * Builds a new marker on each access rather than caching one.
     */
    val positionMarker get() = PositionMarker(
        chapterIndex,
        paragraphIndex,
        spanIndex,
        characterIndex,
        progress
    )

    companion object {
        fun fromPositionMarker(marker: PositionMarker) = EpubPosition(
            marker.chapterIndex,
            marker.paragraphIndex,
            marker.spanIndex,
            marker.characterIndex,
            marker.progress
        )
    }
}
