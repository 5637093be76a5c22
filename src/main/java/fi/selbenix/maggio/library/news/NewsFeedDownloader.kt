/*
 * Downloads a news feed, reporting a cached copy first and then each fresh result to a listener on
 * its own executor. The constructor registers itself for download callbacks and loads the cache;
 * `feedCacheLoaded` completes once that load finishes. `download` waits on that subject, then a
 * coroutine sets the auth header and queues the request. `onCompletion` runs on the file-system
 * executor to merge, transform, parse and save the response. Every failure path reports the cached
 * feed instead.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class NewsFeedDownloader @JvmOverloads constructor(
    private val downloadQueue: IUrlDownloadQueue,
    private val feedDownload: URLDownload,
    private val feedCache: NewsFeedCache,
    private val listener: Listener,
    private val mergeCaller: Single<MergeCaller>?,
    private val listenerExecutor: Executor,
    private val feedTransFormer: FeedTransformer?,
    private val feedId: String?,
    private val cacheCallbackExecutor: Executor = ExecutorPool.cpuExecutor,
    private val fsExecutor: Executor = ExecutorPool.fsExecutor,
    private val disposeBag: CompositeDisposable,
    private val scope: CoroutineScope,
    private val authTokenProvider: suspend () -> String?
) : URLDownload.Listener() {
    interface Listener {
        fun onNewsFeedDownloaded(feed: NewsFeed?)
    }

    /**
     * Replays its single success to later subscribers, so `download` calls made before the cache
     * loads are held until it finishes.
     */
    private val feedCacheLoaded = SingleSubject.create<Unit>()

    init {
        feedDownload.setListener(this)
        feedCache.load(cacheCallbackExecutor) {
            // The cached feed is reported only when both an etag and a feed exist.
            if (feedCache.cachedResponseEtag != null && feedCache.cachedFeed != null) {
                notifyListener(feedCache.cachedFeed)
            }
            feedCacheLoaded.onSuccess(Unit)
        }
    }

    private fun notifyListener(feed: NewsFeed?) {
        listenerExecutor.execute { listener.onNewsFeedDownloaded(feed) }
    }

    private fun performDownload(prioritize: Boolean) {
        // The returned Deferred is not kept, so nothing awaits this call or reads its result.
        scope.async { suspendingPerformDownload(prioritize) }
    }

    /**
     * The same `feedDownload` instance is reused for every request, so the header is set or
     * cleared each time.
     */
    private suspend fun suspendingPerformDownload(prioritize: Boolean) {
        val token = authTokenProvider()
        if (token != null) {
            feedDownload.setBearerToken(token)
        } else {
            // Clears any bearer token left from an earlier request when the provider now returns
            // null.
            feedDownload.setRequestHeader("Authorization", null)
        }
        if (prioritize) {
            downloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(feedDownload)
        } else {
            downloadQueue.queueDownload(feedDownload)
        }
    }

    fun download(prioritize: Boolean) {
        // Runs right away if the cache is already loaded, otherwise on the thread that completes
        // the subject.
        val disposable = feedCacheLoaded.subscribe { _, _ ->
            performDownload(prioritize)
        }
        disposable.disposeIn(disposeBag)
    }

    override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
        fsExecutor.execute {
            if (success &&
                (download.httpStatusCode == 200 || download.httpStatusCode == 206)) {
                try {
                    val json = download.responseAsUTF8String
                    // With a merge caller, its merged text replaces the raw response; without one,
                    // the raw JSON passes through unchanged.
                    val mergeCallerSingle = mergeCaller?.flatMap { singleMergeCaller ->
                        singleMergeCaller.tryMerge(json!!)
                    } ?: run {
                        Log.debug("No mergeCaller found in NewsFeedDownloader, using feed as-is")
                        Single.just(json)
                    }

                    // `observeOn` moves the rest of the work back onto `fsExecutor`, whatever
                    // thread the merge emits on.
                    mergeCallerSingle
                        .observeOn(Schedulers.from(fsExecutor))
                        .subscribeBy(onError = {
                            Log.error("Unexpected error from MergeCaller: $it")
                            notifyListener(feedCache.cachedFeed)
                        }) {
                            // Without a transformer, the merged text is parsed as it is.
                            val result = feedTransFormer?.transform(it!!, feedId) ?: it
                            try {
                                @Suppress("BlockingMethodInNonBlockingContext")
                                val feed = NewsFeedParser.parseNewsFeed(result)
                                // Saves the parsed feed, merged text, transformed text and etag,
                                // then reports the feed returned by `save`.
                                val trimmed = feedCache.save(feed, it!!, result!!, download.etag)
                                notifyListener(trimmed)
                            } catch (e: Exception) {
                                Log.error(e)
                                notifyListener(feedCache.cachedFeed)
                            }
                        }.disposeIn(disposeBag)
                } catch (e: Exception) {
                    Log.error(e)
                    notifyListener(feedCache.cachedFeed)
                }
            } else {
                notifyListener(feedCache.cachedFeed)
            }
        }
    }
}
