/*
 * Precaches news articles for offline reading across several feed sections and reports their
 * combined progress. cache() starts one coroutine per feed URL, and each collects the per-section
 * cache(sectionUrl). That flow builds a provider, waits for its first feed and hands the article
 * identities to SectionOfflineArticlesPrecacher. Each section update is stored in a shared
 * ProgressTracker keyed by URL, and the tracker's summed totals are emitted after every update.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context

import fi.selbenix.common.Scopes
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsNetworking

import java.net.URL

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull

class ManualNewsOfflinePrecacher(
    private val context: Context,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val providerFactory: (URL) -> NewsFeedProvider?,
    private val newsFeedUrls: () -> Collection<URL>,
) {
    /**
     * Totals can rise over time as sections report their article counts; the flow completes once
     * awaitAll has seen every section finish.
     */
    suspend fun cache(): Flow<CacheProgress> =
        channelFlow {
            val progressTracker = ProgressTracker()

            newsFeedUrls()
                .map { sectionUrl ->
                    async {
                        cache(sectionUrl).collect { cacheProgress ->
                            progressTracker.handleSectionCacheProgress(cacheProgress)
                            val overallProgress = progressTracker.progress()
                            send(overallProgress)
                        }
                    }
                }.awaitAll()
        }

    internal suspend fun cache(sectionUrl: URL): Flow<SectionCacheProgress> =
        channelFlow {
            // When the factory returns null, the section sends nothing, so it never counts toward
            // totals or failedSections.
            val newsFeedProvider =
                providerFactory(sectionUrl)
                    ?: return@channelFlow

            // This launch runs in Scopes.main rather than this flow's scope, so the flow doesn't
            // wait on observeFeed; it waits on feedUpdated below.
            Scopes.main.launch {
                newsFeedProvider.observeFeed()
            }

            // This zero update registers the section in the tracker before its feed arrives.
            send(
                SectionCacheProgress(
                    total = 0,
                    completed = 0,
                    failed = 0,
                    sectionFailed = false,
                    url = sectionUrl,
                ),
            )

            // Only the first feed is used. Null means feedUpdated ended without emitting, and the
            // section is then reported as failed.
            val feed = newsFeedProvider.feedUpdated.firstOrNull()
            if (feed != null) {
                val identifications =
                    feed.articles?.map {
                        NewsArticleIdentification(it.publisherId, it.contentHash)
                    }.orEmpty()

                val precacher =
                    SectionOfflineArticlesPrecacher(
                        context,
                        identifications,
                        newsCache,
                        newsNetworking,
                        sectionUrl,
                    )
                // The total is rebuilt from the three counters, for example 3 completed, 1 failed
                // and 6 remaining give a total of 10.
                precacher.run().collect { progress ->
                    send(
                        SectionCacheProgress(
                            total = progress.completed + progress.failed + progress.remaining,
                            completed = progress.completed,
                            failed = progress.failed,
                            sectionFailed = false,
                            url = sectionUrl,
                        ),
                    )
                }
            } else {
                send(
                    SectionCacheProgress(
                        total = 0,
                        completed = 0,
                        failed = 0,
                        sectionFailed = true,
                        url = sectionUrl,
                    ),
                )
            }
        }

    internal data class SectionCacheProgress(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val sectionFailed: Boolean,
        val url: URL,
    )

    data class CacheProgress(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val failedSections: Int,
        val updatedSections: Set<URL>,
    ) {
        companion object {
            val zero = CacheProgress(0, 0, 0, 0, emptySet())
        }
    }

    internal class ProgressTracker {
        /**
         * Holds only the latest update per URL, so replacing an entry never double counts a
         * section. Access is synchronized because section coroutines report concurrently.
         */
        private val sections = mutableMapOf<URL, SectionCacheProgress>()

        @Synchronized
        fun handleSectionCacheProgress(sectionCacheProgress: SectionCacheProgress) {
            sections[sectionCacheProgress.url] = sectionCacheProgress
        }

        @Synchronized
        fun progress(): CacheProgress {
            // For example, section A (10 total, 3 completed, 1 failed) plus section B (failed, all
            // zeros) sum to total 10, completed 3, failed 1, failedSections 1, and updatedSections
            // {A, B}.
            return sections.values.fold(CacheProgress.zero) { acc, progress ->
                acc.copy(
                    total = acc.total + progress.total,
                    completed = acc.completed + progress.completed,
                    failed = acc.failed + progress.failed,
                    failedSections = acc.failedSections + if (progress.sectionFailed) 1 else 0,
                    updatedSections = acc.updatedSections + progress.url,
                )
            }
        }
    }
}
