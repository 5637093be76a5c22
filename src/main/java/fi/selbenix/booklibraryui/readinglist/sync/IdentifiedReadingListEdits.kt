package fi.selbenix.booklibraryui.readinglist.sync

/**
 * Used by [ReadingListEventStore] for easy [Gson] serialization.
 */
internal data class IdentifiedReadingListEdits(
    val edits: List<IdentifiedReadingListEdit>,
)
