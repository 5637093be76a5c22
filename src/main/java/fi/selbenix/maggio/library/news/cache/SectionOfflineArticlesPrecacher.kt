/*
 * Precaches a section's articles for offline reading and reports progress as a Flow. Collecting
 * run() handles the ids one at a time. An article already in the cache is only marked offline for
 * the section. Any other article is fetched over the network, stored with keepArticleForOffline,
 * and its assets are saved through SingleArticleAssetsSaver. Errors are logged and counted, never
 * rethrown. Cleanup through expireSectionCached then comes before the final progress value, which
 * has finished set to true.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import java.net.URL

public class SectionOfflineArticlesPrecacher(
    context: Context,
    private val articleIds: Collection<NewsArticleIdentification>,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val sectionUrl: URL
) {
    /**
     * Articles already in the cache count as completed. For example, 10 ids with 3 remaining and 1
     * failed give completed = 10 - 3 - 1 = 6.
     */
    public data class Progress(
        public val completed: Int,
        public val failed: Int,
        public val finished: Boolean,
        public val remaining: Int
    )

    // run() may only be started once per instance
    private var started: Boolean = false

    private val assetSaver: SingleArticleAssetsSaver =
        SingleArticleAssetsSaver(context, newsCache, newsNetworking)

    public fun run(): Flow<Progress> = channelFlow {
        // The check runs when the flow is collected, not when run() is called. Collecting the
        // returned flow a second time therefore trips the assertion.
        RAssert.assertWithoutBlock(!started)
        started = true

        val articleCount = articleIds.size
        var articlesRemaining = articleIds.toMutableList()
        var articlesFailed = 0

        fun makeProgress(finished: Boolean): Progress =
            Progress(
                articleCount - articlesRemaining.size - articlesFailed,
                articlesFailed,
                finished,
                articlesRemaining.size
            )

        while (articlesRemaining.isNotEmpty()) {
            // Progress is sent before the next article is taken. Each emission counts that article
            // as still remaining.
            send(makeProgress(finished = false))

            val articleIdentification = articlesRemaining.removeAt(0)
            val existingArticle = newsCache.readArticle(articleIdentification)
            if (existingArticle != null) {
                newsCache.markArticleForOffline(articleIdentification, sectionUrl)
                continue
            }

            try {
                val news =
                    newsNetworking.articleFeedArticle(articleIdentification).valueOrThrow()
                newsCache.keepArticleForOffline(
                    articleIdentification,
                    sectionUrl,
                    news.data
                )
                assetSaver.cache(news.article, articleIdentification)
            } catch (e: Exception) {
                // The article was already removed from the remaining list. Counting it here keeps
                // it out of completed.
                articlesFailed++
                Log.error { "Error handling article $articleIdentification:" }
                Log.error(e)
            }
        }

        try {
            expireSectionCached(articleIds, newsCache, sectionUrl)
        } catch (e: Exception) {
            Log.error { "Error cleaning up after precaching section URL $sectionUrl" }
            Log.error(e)
        }

        send(makeProgress(finished = true))
    }
}

internal suspend fun expireSectionCached(
    articleIds: Collection<NewsArticleIdentification>,
    newsCache: NewsCache,
    sectionUrl: URL
) {
    // Catching Throwable means a failed cleanup only logs a warning. The final progress value is
    // still sent.
    try {
        newsCache.unmarkOffline(sectionUrl, articleIds)
        newsCache.deleteOrphanedArticles()
    } catch (e: Throwable) {
        Log.warn(e)
    }
}
