/*
 * Makes issue downloads run one at a time. downloadIssue returns the active or queued Download for
 * an issue, or builds a new one whose handler, downloader callbacks and cancel action all end in
 * cleanDownload. At most one entry sits in downloadingIssues, and the rest wait in queue in
 * arrival order. cleanDownload drops an entry, unregisters its receiver and calls
 * continueDownloads, which starts the queue head only when nothing is active. startDownload
 * registers the handler for progress broadcasts before asking the IssueDownloader to begin.
 */
package fi.selbenix.editions.internal.catalog

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

/**
 * IssueDownloadCoordinator makes sure only one issue downloads at a time.
 * Downloads are queued if there is already an active download.
 */
internal class IssueDownloadCoordinator(
    context: Context,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>
) {
    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    /**
     * Holds the active download keyed by issue; startDownload only runs while it is empty, so it
     * never holds more than one entry.
     */
    private val downloadingIssues = mutableMapOf<UUID, Download>()
    private val queue = mutableListOf<Download>()


    /*************************************************************************
     * Public API
     *************************************************************************/

    fun downloadIssue(
        issueID: UUID,
        downloadValues: ContentValues,
        listener: DownloadProgressListener
    ): Download {
        // A repeated call for an issue that is active or queued returns the same Download, so the
        // listener passed on that call is not used.
        var download = downloadingIssues[issueID]
        if (download == null) {
            download = queue.find { it.uuid == issueID }
        }

        // If download was already cancelled, make a new one.
        if (download != null && download.isCanceled) {
            download = null
        }

        if (download == null) {
            // The end callback frees the slot and starts the next queued issue once ISSUE_READY,
            // STOPPED or ISSUE_OPEN_FAILED arrives for this issue.
            val handler =
                ProgressChangeHandler(
                    issueID,
                    listener,
                ) {
                    cleanDownload(issueID)
                }

            val downloadCallbacks = object : IssueDownloader.DownloadCallbacks {
                var onIssueReadyReceived = false

                override fun onDownloadProcessFinished(
                    uuid: UUID,
                    cancelled: Boolean,
                    cause: Throwable?,
                ) {
                    Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $cause" }

                    // Covers a process that ends with neither ISSUE_READY nor a cancel; the
                    // handler's shared notifiedError flag lets only one of this path and the
                    // ISSUE_OPEN_FAILED branch report the failure.
                    if (!onIssueReadyReceived && !cancelled) {
                        cleanDownload(uuid)

                        // also yields the old value after setting the flag, so the listener is
                        // told only if no failure was reported before.
                        if (!handler.notifiedError.also { handler.notifiedError = true }) {
                            listener.editionDidFailDownload(
                                uuid,
                                cause ?: Exception("Download completed with an unknown error")
                            )
                        }
                    }
                }

                override fun onIssueReady(uuid: UUID, intent: Intent?) {
                    Log.debug { "uuid: $uuid" }
                    onIssueReadyReceived = true
                }
            }

            val newDownload = Download(
                issueID,
                downloadValues,
                downloadCallbacks,
                handler
            ) {
                // Marking the handler canceled first makes it ignore later broadcasts for this
                // issue, so the listener hears of the cancel only from the last line here.
                handler.downloadWasCanceled()
                issueDownloader?.cancelDownload(issueID, false)
                cleanDownload(issueID)

                listener.editionDownloadCanceled(issueID)
            }

            // A new request starts at once only when nothing is running or waiting; otherwise it
            // joins the end of the queue.
            if (downloadingIssues.isEmpty() && queue.isEmpty()) {
                startDownload(newDownload)
            }
            else {
                queue.add(newDownload)
            }
            // If nothing is active but entries were waiting, this starts the queue head, which can
            // be an older request: queue [A], request B gives [A, B], and A starts.
            if (downloadingIssues.isEmpty()) {
                continueDownloads()
            }
            download = newDownload
        }
        return download
    }


    /*************************************************************************
     * Private API
     *************************************************************************/

    private fun cleanDownload(issueID: UUID) {
        // Checking both collections serves an active download, a queued one being canceled, and an
        // unknown id, for which only continueDownloads has an effect.
        downloadingIssues[issueID]?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            downloadingIssues.remove(issueID)
        }
        queue.find { it.uuid == issueID }?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            queue.remove(it)
        }
        continueDownloads()
    }

    /**
     * Example: A active with B and C queued; A ends, cleanDownload(A) runs, B starts and C keeps
     * waiting.
     */
    private fun continueDownloads() {
        if (downloadingIssues.isEmpty()) {
            val nextInQueue = queue.firstOrNull()
            if (nextInQueue != null) {
                queue.remove(nextInQueue)
                startDownload(nextInQueue)
            }
        }
    }

    /**
     * Read from the provider on each use; when it yields null, the download and cancel calls are
     * skipped.
     */
    private val issueDownloader: IssueDownloader?
        get() = issueDownloaderProvider.get()

    private fun startDownload(download: Download) {
        broadcastManager.registerReceiver(
            download.progressChangeHandler,
            ProgressChangeHandler.progressFilter
        )
        downloadingIssues[download.uuid] = download

        issueDownloader?.download(
            download.uuid,
            download.downloadValues,
            download.downloadCallbacks
        )
    }

    /**
     * Pairs one issue's request data with its callbacks and handler; cancel sets isCanceled before
     * running the coordinator's cancel action, and downloadIssue replaces a canceled Download with
     * a new one.
     */
    internal class Download(
        val uuid: UUID,
        val downloadValues: ContentValues,
        val downloadCallbacks: IssueDownloader.DownloadCallbacks,
        val progressChangeHandler: ProgressChangeHandler,
        private val cancelFunction: () -> Unit
    ) : Cancelable {

        var isCanceled: Boolean = false

        override fun cancel() {
            isCanceled = true
            cancelFunction()
        }
    }


    /**
     * Gets one issue's events; progress is a fraction from 0 to 1, and completed is true only on
     * the final progress call.
     */
    interface DownloadProgressListener {
        fun editionDownloadProgress(
            uuid: UUID,
            progress: Float,
            downloadedBytes: Long,
            expectedBytes: Long,
            completed: Boolean
        )
        fun editionWillStartDownload(uuid: UUID)
        fun editionDidDownload(uuid: UUID)
        fun editionDidFailDownload(uuid: UUID, throwable: Throwable?)
        fun editionDownloadCanceled(uuid: UUID)
    }
}
