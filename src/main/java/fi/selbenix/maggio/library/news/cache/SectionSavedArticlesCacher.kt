/*
 * Keeps offline copies of saved articles for one section's news feeds. Each time the feeds update,
 * the article ids are filtered down to this section's feeds, and every saved article that is not
 * yet cached is downloaded, stored in the news cache and then has its assets saved. Collection
 * runs between start and stop, and every failure is logged and skipped so the remaining articles
 * still get cached.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import java.net.URL

/**
 * Cache saved article for a section. The list of saved articles come from [savedArticlesSource].
 */
internal class SectionSavedArticlesCacher(
    context: Context,
    private val newsCache: NewsCache,
    private val newsFeedUrls: Collection<URL>,
    private val newsNetworking: NewsNetworking,
    private val newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    private val savedArticlesSource: () -> Collection<String>,
) {
    private var job: Job? = null
    private val assetSaver = SingleArticleAssetsSaver(context, newsCache, newsNetworking)
    /**
     * Feeds outside this section are dropped: with updates for three feeds of which one is in
     * newsFeedUrls, only that one feed's ids reach cacheSavedArticles.
     */
    private val articleIdsFlow = articleIdsFlow(newsFeedsUpdatesObserver, false).map { articleIdsByFeed ->
        articleIdsByFeed.filterKeys { it in newsFeedUrls }
    }

    /**
     * The feed URL passed as latestEdition is the edition the article is stored under.
     */
    private suspend fun cacheSavedArticles(newsArticleIdentifications: Collection<NewsArticleIdentification>, latestEdition: URL) {
        // The saved list is read once per call, so changes during the loop are not seen until the
        // next update.
        val savedArticles = savedArticlesSource()
        for (identification in newsArticleIdentifications) {
            if (identification.publisherId !in savedArticles) {
                continue
            }
            // Articles already kept offline are skipped
            if (newsCache.containsArticle(identification)) {
                continue
            }
            val data = try {
                newsNetworking.articleFeedArticle(identification).valueOrThrow()
            } catch (e: Throwable) {
                Log.warn(e)
                continue
            }

            try {
                newsCache.keepArticleForOffline(identification, latestEdition, data.data)
            } catch (e: Throwable) {
                // assets are only cached when the article itself was kept
                Log.warn(e)
                continue
            }
            // An asset failure is only logged and leaves the already kept article in the cache.
            try {
                assetSaver.cache(data.article, identification)
            } catch (e: Throwable) {
                Log.warn(e)
            }
        }
    }

    fun start() {
        job = launchWithOuterScope(Scopes.main) {
            articleIdsFlow.collect { articleIdsByFeed ->
                for ((url, articleIds) in articleIdsByFeed) {
                    cacheSavedArticles(articleIds, url)
                }
            }
        }
    }

    fun stop() {
        // Cancelling ends the collection; start launches a new one.
        job?.cancel()
        job = null
    }
}
