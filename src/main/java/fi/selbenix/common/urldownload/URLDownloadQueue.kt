/*
 * Manages a queue of downloads that run through a Cronet engine, with a cap on how many run at
 * once. Nearly every change to the queue is posted to backgroundExecutor, so with the default
 * single-thread executor the tasks run one at a time. startNextDownload does nothing until
 * initHttpClient has built the request factory. A started download moves from urlDownloads to
 * runningURLDownloads and leaves when its completion or cancel callback arrives, and that callback
 * posts startNextDownload to fill the free slot. shutDown cancels everything, suspends until the
 * running downloads report cancel completion, then releases the engine and the request executor.
 */
package fi.selbenix.common.urldownload

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory

import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.asCoroutineDispatcher

import org.chromium.net.CronetEngine

@Suppress("TooManyFunctions")
/**
 * URLDownloadQueue works as a managed queue for downloading artifacts from a server. Each download can be
 * prioritised [fi.selbenix.common.interfaces.IUrlDownloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances]
 * or added first in the queue or last.
 *
 * Note: CronetEngine is used for downloads.
 */
class URLDownloadQueue @JvmOverloads constructor(
    val name: String,
    context: Context,
    override val urlDownloadFactory: UrlDownloadFactory = defaultUrlDownloadFactory(),
    private val backgroundExecutor: Executor = Executors.newSingleThreadExecutor(),
    private val cacheConfig: CronetFactory.CacheConfig? = null
) : IUrlDownloadQueue, CronetRequestCompletionListener {
    /**
     * Pending downloads. pollFirst takes the front, so addFirst lets a download jump ahead of the
     * others.
     */
    private val urlDownloads: Deque<URLDownload> = ArrayDeque()
    /**
     * Downloads whose request has started and not yet completed. Its size is compared against
     * maxConcurrency.
     */
    private val runningURLDownloads: MutableList<URLDownload> = mutableListOf()

    /**
     * These three are null until the initHttpClient task runs, and null again after shutDown.
     */
    private var cronetEngine: CronetEngine? = null
    private var requestFactory: CronetRequestFactory? = null
    private var requestExecutor: ExecutorService? = null
    private var maxConcurrency: Int = 10

    /**
     * Set by waitForCancelCompletion. Cleared by checkCancelCompletion once every awaited download
     * has reported cancel completion.
     */
    private var cancelContinuation: Continuation<Unit>? = null
    private var downloadsWaitingForCancel: MutableList<URLDownload>? = null

    init {
        initHttpClient(context)
    }

    @Synchronized
    override fun queueDownload(download: URLDownload) {
        queueDownload(download, false)
    }

    @Synchronized
    override fun queueDownload(download: URLDownload, addFirst: Boolean) {
        // The download is attached and reset before it is enqueued, all inside the executor task,
        // so the deque is never changed outside that executor.
        backgroundExecutor.execute {
            download.setQueue(this)
            download.reset()
            if (addFirst) {
                urlDownloads.addFirst(download)
            } else {
                urlDownloads.addLast(download)
            }

            startNextDownload()
        }
    }

    @Suppress("RedundantModalityModifier") // Public API
    @Synchronized
    final override fun cancelAllDownloads() {
        backgroundExecutor.execute {
            cancelDownloads()
        }
    }

    /**
     * Copies are taken before clearing, so any callbacks that cancel() triggers find empty
     * collections. Only the running copies are returned because only they are awaited. With 2
     * running and 5 pending, all 7 are cancelled and 2 are returned.
     */
    private fun cancelDownloads(): Collection<URLDownload> {
        val copyOfUrlDownloads = urlDownloads.toList()
        val copyOfRunningUrlDownloads = runningURLDownloads.toList()

        urlDownloads.clear()
        runningURLDownloads.clear()

        copyOfRunningUrlDownloads.forEach {
            it.cancel()
        }

        copyOfUrlDownloads.forEach {
            it.cancel()
        }

        return copyOfRunningUrlDownloads
    }

    /**
     * The download is removed from both collections without cancel() being called. No next
     * download is started here.
     */
    fun cancelDownload(download: URLDownload) {
        backgroundExecutor.execute {
            Log.debug("Canceling download for URL: ${download.getURL()}")
            runningURLDownloads.remove(download)
            urlDownloads.remove(download)
        }
    }

    override fun onCancelCompleted(download: URLDownload) {
        backgroundExecutor.execute {
            checkCancelCompletion(download)
        }
    }

    @Suppress("LongMethod")
    private fun initHttpClient(context: Context) {
        // This task is posted from the constructor, so on a single-thread executor it runs before
        // any download task queued afterwards.
        backgroundExecutor.execute {
            cronetEngine =
                CronetFactory.create(context, UrlDownloadQueueSettings.isCertificatePinningDisabled(), cacheConfig)
            val executor = Executors.newSingleThreadExecutor()
            requestExecutor = executor
            requestFactory = CronetRequestFactory(cronetEngine!!, executor, this)
        }
    }

    override fun onDownloadCompleted(download: URLDownload) {
        backgroundExecutor.execute {
            runningURLDownloads.remove(download)
            startNextDownload()
        }
    }

    @Suppress("NestedBlockDepth")
    @Synchronized
    private fun startNextDownload() {
        // Each call posts a new task rather than looping in place. With a cap of 10, 8 running and
        // 5 pending, two tasks each start one download, and the third sees 10 running and stops.
        backgroundExecutor.execute {
            requestFactory?.let {
                if (runningURLDownloads.size < maxConcurrency) {
                    val nextDownload = urlDownloads.pollFirst() ?: return@execute

                    // A cancelled entry is dropped without using a slot, and the search moves on
                    // to the next entry.
                    if (nextDownload.isCanceled()) {
                        startNextDownload()
                        return@execute
                    }

                    nextDownload.setQueue(this@URLDownloadQueue)

                    Log.debug("Starting download for URL: ${nextDownload.getURL()}")
                    nextDownload.notifyListenerOnStart()

                    try {
                        // The download is counted as running only if start() returns normally. If
                        // it throws, the listener gets a failure and no slot is taken.
                        it.request(nextDownload).start()
                        runningURLDownloads.add(nextDownload)
                    } catch (e: Exception) {
                        Log.error(e)
                        nextDownload.notifyListenerOnDownloadComplete(false, e)
                    }

                    startNextDownload()
                }
            }
        }
    }

    private fun checkCancelCompletion(download: URLDownload) {
        // Completions for downloads that are not being awaited change nothing. If no wait is
        // pending, the list stays null and the resume call is skipped.
        if (downloadsWaitingForCancel?.contains(download) == true) {
            downloadsWaitingForCancel?.remove(download)
        }

        if (downloadsWaitingForCancel?.isNotEmpty() == true) {
            return
        }

        downloadsWaitingForCancel = null
        cancelContinuation?.resume(Unit)
        cancelContinuation = null
    }

    @Suppress("RedundantModalityModifier") // Public API
    @Synchronized
    final override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) {
        backgroundExecutor.execute {
            // Only pending entries with the same URL are cancelled, and running ones keep going.
            // The cancelled entries stay in the deque, and startNextDownload skips them through
            // isCanceled().
            urlDownloads.toList().forEach {
                if (it.getURL() == download.getURL()) {
                    it.cancel()
                }
            }

            // This posts a further task that puts the new download at the front.
            queueDownload(download, true)
        }
    }

    /**
     * Set the maximum number of concurrent downloads. The minimum is 1
     */
    @Suppress("RedundantModalityModifier") // Public API
    final override fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int) {
        // The new value is set directly, not through the executor. startNextDownload uses it at
        // its next check, and lowering it does not stop downloads that are already running.
        if (maxConcurrentDownloads < 1) {
            Log.warn("1 is the minimum concurrency for URLDownloadQueue")
            return
        }

        this.maxConcurrency = maxConcurrentDownloads
    }

    /**
     * An empty collection resumes at once. Otherwise the continuation waits until
     * checkCancelCompletion sees the awaited list empty.
     */
    internal suspend fun waitForCancelCompletion(downloads: Collection<URLDownload>) {
        suspendCoroutine { continuation ->
            if (downloads.isEmpty()) {
                continuation.resume(Unit)
                return@suspendCoroutine
            }

            downloadsWaitingForCancel = downloads.toMutableList()
            cancelContinuation = continuation
        }
    }

    @Suppress("RedundantSuspendModifier") // Public API
    suspend fun shutDown() = withOuterScopeContext(backgroundExecutor.asCoroutineDispatcher()) {
        Log.debug { "Shutting down queue: $name" }
        val oldDownloads = cancelDownloads()
        waitForCancelCompletion(oldDownloads)

        // The engine and executors are released only after the cancelled requests have reported
        // back.
        cronetEngine?.shutdown()
        cronetEngine = null
        requestFactory = null
        requestExecutor?.shutdown()
        requestExecutor = null

        Log.debug { "Shutdown complete" }
    }

    /**
     * The string reads the collections directly, without going through backgroundExecutor.
     */
    override fun toString(): String =
        "URLDownloadQueue{" +
            "mURLDownloads=" + urlDownloads +
            ", mRunningURLDownloads=" + runningURLDownloads +
            ", mName='" + name + '\'' +
            ", mUrlDownloadFactory=" + urlDownloadFactory +
            ", mMaxConcurrency=" + maxConcurrency +
            '}'
}
