/*
 * Collects one update from each news feed provider, then reads every feed's content file off the
 * main thread and delivers the loaded strings once through an RxJava single. The init block
 * collects each provider's feedUpdated flow on the main scope and records each result under the
 * provider's url. When every provider has reported, a snapshot of the feeds is read on the
 * file-system executor, the collectors are cancelled and the list is emitted. update() starts the
 * providers and returns the subject that later carries the result.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.news.NewsFeedProvider
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class FeedsUpdateTracker(private val feedProviders: List<NewsFeedProvider>) {
    private val fsExecutor = ExecutorPool.getFsExecutor()
    /**
     * Emits at most once, and a SingleSubject keeps its value, so callers who subscribe after
     * completion still receive the list.
     */
    private val single = SingleSubject.create<List<String>>()
    /**
     * Keyed by url, so a provider that emits twice overwrites its entry and is not counted twice.
     */
    private val updatedFeeds = mutableMapOf<String, NewsFeed>()
    private var jobs: List<Job> = listOf()

    init {
        jobs = feedProviders.map { feedProvider ->
            feedProvider.feedUpdated
                .onEach { onNewsFeedUpdated(feedProvider.url, it) }
                .launchIn(Scopes.main)
        }
    }

    /**
     * Cancels the collectors through the main scope so that no further updates arrive once the
     * result is built.
     */
    private fun removeAsListener(): Job {
        return launchWithOuterScope(Scopes.main) {
            jobs.forEach { it.cancel() }
            jobs = listOf()
        }
    }

    fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        val emptyFeed = NewsFeedParser.emptyFeed(url)
        // A null feed still counts as finished and is stored as an empty feed for that url, so a
        // failed provider does not stall the wait.
        val feedUpdated = feed ?: emptyFeed
        updatedFeeds[url] = feedUpdated

        if (updatedFeeds.size == feedProviders.size) {
            // Copies the map before handing it to the executor thread, so later main-thread writes
            // cannot change what gets read.
            val feedsSnapshot = updatedFeeds.toMap()
            fsExecutor.execute {
                val data = mutableListOf<String>()
                // Iterates the providers rather than the map, so the output keeps provider order.
                // Feeds with no content file or an unreadable file are skipped, so three providers
                // with one unreadable file give a list of two.
                for (provider in feedProviders) {
                    val feed = feedsSnapshot[provider.url]
                    var contents: String? = null
                    if (feed != null) {
                        val contentFilePath = feed.contentFilePath
                        if (contentFilePath != null) {
                            contents = Helpers.loadStringFromDisk(File(contentFilePath))
                            if (contents == null) {
                                Log.warn("LocalNews: Data for feed @" + contentFilePath + " couldn't be loaded")
                            }
                        } else {
                            Log.warn("LocalNews: Feed doesn't have content file")
                        }
                    }
                    if (contents != null) {
                        data.add(contents)
                    }
                }
                if (data.isEmpty()) {
                    Log.warn("LocalNews: Data for feeds couldn't be loaded")
                }
                removeAsListener()
                Log.debug("LocalNews: data size " + data.size)
                single.onSuccess(data)
            }
        } else {
            Log.debug("LocalNews: waiting for feeds to finish, completed: " + updatedFeeds.size + " of " + feedProviders.size)
        }
    }

    fun update(): Single<List<String>> {
        // With no providers the map can never fill up, so an empty list is emitted here directly.
        if (feedProviders.isEmpty()) single.onSuccess(listOf())
        feedProviders.forEach {
            it.update()
        }
        return single
    }
}
