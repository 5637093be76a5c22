/*
 * Produces a parsed NewsFeed for the local feed. It waits for FeedsUpdateTracker to deliver raw
 * feed strings, merges them with LocalNewsFeedsMerger, lets the optional transformer rewrite the
 * merged JSON, and parses it. Work after the tracker responds runs on the shared CPU pool
 * executor. The outcome is pushed into a SingleSubject that update hands back immediately.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.Executor

class LocalNewsFeedProvider(
    private val localFeedId: String?, private val feedsDataProvider: FeedsUpdateTracker, private val feedsMerger: LocalNewsFeedsMerger, private val feedTransformer: FeedTransformer?) {
    private val cpuPoolExecutor: Executor = fi.selbenix.common.ExecutorPool.getCpuPoolExecutor()

    fun update(): Single<NewsFeed> {
        // Returned before any data arrives; subscribers receive exactly one success or one error
        // through it.
        val subject = SingleSubject.create<NewsFeed>()

        feedsDataProvider
            .update()
            .success { responses ->
                fi.selbenix.common.Log.debug("LocalNews: Received data from ${responses.size} feeds")
                // Merging and parsing run on the CPU pool rather than on the thread that delivers
                // the tracker's responses.
                cpuPoolExecutor.execute {
                    val mergedFeed = feedsMerger.merge(responses)
                    if (mergedFeed == null) {
                        subject.onError(Exception("Unable to merge data from feeds, local feed id: $localFeedId"))

                    } else {
                        var transformedFeed = mergedFeed

                        // With no transformer, or a transformer that returns null, the merged
                        // string is parsed unchanged.
                        transformedFeed = feedTransformer?.transform(mergedFeed, localFeedId) ?: transformedFeed

                        // Parse failures go to the subject as errors instead of escaping on the
                        // executor thread.
                        try {
                            val parsedFeed = NewsFeedParser.parseNewsFeed(transformedFeed)
                            subject.onSuccess(parsedFeed)
                        } catch (e: Exception) {
                            subject.onError(e)
                        }
                    }
                }
            }
            .error { error -> handleUpdateError(subject, error) }

        return subject
    }

    private fun handleUpdateError(subject: SingleSubject<NewsFeed>, error: Throwable) {
        subject.onError(error)
    }
}
