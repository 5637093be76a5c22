package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticleFragmentArticles.SwiperEntry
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
    fun tabIdForArticle(article: NewsArticle): String?
}

/**
 * Fails with an exception instead of returning null when no newsNetworking value is present.
 */
suspend fun SwiperEntry.Article.articleFeedArticle(): NewsArticleFeedArticle {
    return Provider.asyncOptionalSingle { newsNetworking }
        .valueOrThrow()
        .value!!
        .articleFeedArticle(article.publisherId, article.contentHash)
        .map { it.article }
        .valueOrThrow()
}

// Index counts article entries only; the search ends at the first slot ad.
fun NewsArticleFragmentArticles.articleIndex(predicate: (NewsArticleIdentification) -> Boolean): Int? {
    // Starts at -1 so the first article entry gets index 0; with entries A, B, B's index is 1.
    var articleIndex = -1
    for (entry in entries) {
        when (entry) {
            is SwiperEntry.Article -> {
                articleIndex += 1
                if (predicate(entry.article)) {
                    return articleIndex
                }
            }
            is SwiperEntry.SlotAd -> return null
        }
    }
    return null
}

val SwiperEntry.isSlotAd: Boolean get() = this.slotAd != null

/**
 * A slot ad yields null without any network request.
 */
suspend fun SwiperEntry.articleFeedArticle(): NewsArticleFeedArticle? = article?.articleFeedArticle()

fun NewsArticleFragmentArticles.articleIndex(articleId: NewsArticleIdentification): Int? = articleIndex { it == articleId }

/**
 * Compares only publisherId and contentHash, so other fields of the article are ignored.
 */
fun NewsArticleFragmentArticles.articleIndex(article: NewsArticle): Int? = articleIndex { it.publisherId == article.publisherId && it.contentHash == article.contentHash }

val SwiperEntry.article: SwiperEntry.Article? get() = when (this) {
    is SwiperEntry.Article -> this
    is SwiperEntry.SlotAd -> null
}

val SwiperEntry.slotAd: String? get() = when (this) {
    is SwiperEntry.Article -> null
    is SwiperEntry.SlotAd -> slotName
}
