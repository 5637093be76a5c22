package fi.selbenix.maggio.library.news

import kotlin.ranges.IntRange

interface NewsArticleFragmentArticles {
    /**
     * EntriesAdded carries the index range of new entries. For example, appending three entries
     * after five existing ones gives 5..7.
     */
    sealed class Event {
        /**
         * New entries were added to the [entries] list.
         * @param indexes The range of the indexes of the new entries
         * in the [entries] list.
         */
        data class EntriesAdded(val indexes: IntRange) : Event()
        /**
         * An existing entry at [index] in the [entries] list was removed.
         */
        data class EntryRemoved(val index: Int) : Event()
        /**
         * The fragment's state was updated.
         */
        object StateUpdated : Event()
    }
    /**
     * Every entry is either an article or a named ad slot, so code reading entries must handle
     * both cases.
     */
    sealed class SwiperEntry {
        data class Article(
            val article: NewsArticleIdentification,
            /** The name of the top section the article belongs to */
            val topSectionName: String
        ) : SwiperEntry()
        data class SlotAd(val slotName: String) : SwiperEntry()
    }
    /**
     * Entries at their current state.
     */
    val entries: List<SwiperEntry>
    /** Remove the entry at the specific [index] from [entries] */
    fun removeEntry(index: Int)
    /**
     * As the fragment has scrolled to the entry at [index], this entry can be marked as consumed
     */
    fun didShowEntryAt(index: Int)

    /**
     * Get the tab id for [article].
     */
    fun tabIdForArticle(article: NewsArticle): String
}
