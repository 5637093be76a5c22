/*
 * In-memory store of articles keyed by publisher id and content hash, each stamped with its cache
 * time. Callers store and look up entries, and trim the store by age or by count. Trimming builds
 * a new map rather than editing the current one.
 */
package fi.selbenix.maggio.library.news

/**
 * Class for caching news articles in memory.
 */
internal class ArticleCache {

    internal data class CacheKey(val publisherId: String, val contentHash: String)
    internal data class CachedArticle(val cacheTime: Long, val article: NewsNetworkingArticleData)

    private var articles: MutableMap<CacheKey, CachedArticle> = mutableMapOf()

    fun article(key: CacheKey): CachedArticle? = articles[key]

    /**
     * Drops the maxItems / 2 oldest articles if article count exceeds maxItems.
     */
    fun limitSize(maxItems: Int) {
        if (articles.size <= maxItems) return
        // With maxItems 10 and 11 entries, sorting by cache time and dropping 10 / 2 = 5 of the
        // oldest leaves 6 entries.
        val newItems = articles.keys.sortedBy {
            articles[it]!!.cacheTime
        }.drop(maxItems / 2)
        articles = newItems.associateWith { articles[it]!! }.toMutableMap()
    }

    fun removeArticlesOlderThan(maxAgeInMillis: Long, currentTimeInMillis: Long) =
        removeArticlesCreatedBeforeCutoff(currentTimeInMillis - maxAgeInMillis)

    fun removeArticlesCreatedBeforeCutoff(cutoffTimeInMillis: Long) {
        articles = articles.filter {
            // Entries stamped exactly at the cutoff are kept.
            it.value.cacheTime >= cutoffTimeInMillis
        }.toMutableMap()
    }

    fun store(key: CacheKey, article: CachedArticle) {
        articles[key] = article
    }
}
