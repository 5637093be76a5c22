package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import java.net.URL
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * The article ids of every updated feed, by feed URL; with onlyOfflineEnabled, only the articles
 * the feed marks offline_enabled.
 */
fun articleIdsFlow(
    newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    onlyOfflineEnabled: Boolean,
): Flow<Map<URL, Collection<NewsArticleIdentification>>> = callbackFlow {
    val subscription = newsFeedsUpdatesObserver.feedsObservable.subscribe { feeds ->
        trySend(
            feeds.mapNotNull { feed ->
                val url = feed.url?.let { runCatching { URL(it) }.getOrNull() } ?: return@mapNotNull null
                val ids = feed.articles.orEmpty()
                    .filter { !onlyOfflineEnabled || it.offlineEnabled }
                    .map { NewsArticleIdentification(it) }
                url to ids
            }.toMap()
        )
    }
    awaitClose { subscription.dispose() }
}

/**
 * Keeps the offline-enabled articles of the given feeds in the news cache as the feeds update, and
 * lets go of the ones a feed no longer lists.
 */
class NewsOfflinePrecacher(
    private val application: Context,
    private val newsCache: NewsCache,
    val newsFeedUrls: Collection<URL>,
    private val newsNetworking: NewsNetworking,
    private val newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    private val onPrecacheUpdated: () -> Unit,
) {
    private var job: Job? = null

    fun start() {
        job = launchWithOuterScope(Scopes.main) {
            articleIdsFlow(newsFeedsUpdatesObserver, true).collect { idsByFeed ->
                for ((url, ids) in idsByFeed.filterKeys { it in newsFeedUrls }) {
                    // The run also lets go of the section's other articles, so a section without
                    // offline-enabled articles is left to the manual and saved-article caches.
                    if (ids.isEmpty()) continue
                    SectionOfflineArticlesPrecacher(application, ids, newsCache, newsNetworking, url).run().collect { }
                }
                onPrecacheUpdated()
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
