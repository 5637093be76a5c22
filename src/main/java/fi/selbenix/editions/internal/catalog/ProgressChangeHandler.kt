/*
 * Turns the downloader's local broadcasts for a single issue into DownloadProgressListener calls.
 * Each broadcast is matched on its UUID extra, and its action picks the call. The three end
 * actions run downloadEnded first, which lets the coordinator unregister this receiver and start
 * the next issue, and only then notify the listener. After downloadWasCanceled every broadcast is
 * ignored, and notifiedError is shared with the coordinator so that a failure is reported once.
 */
package fi.selbenix.editions.internal.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import java.util.UUID

internal class ProgressChangeHandler(
    private val issueId: UUID,
    private val listener: IssueDownloadCoordinator.DownloadProgressListener,
    private val downloadEnded: () -> Unit,
) : BroadcastReceiver() {

    /**
     * Written both here and by the coordinator's callbacks; whichever reports a failure first sets
     * it.
     */
    var notifiedError = false

    private var canceled = false
    /**
     * Latched from the first positive expected size and cleared at start, completion and end, so
     * progress calls report a steady total.
     */
    private var expectedTotalBytes = 0L

    private fun onDownloadEnded() {
        downloadEnded()
        expectedTotalBytes = 0
    }

    fun downloadWasCanceled() {
        canceled = true
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (canceled) {
            return
        }

        val action = intent.action
        val issueId = UUID.fromString(
            intent.getStringExtra("IssueDownloader-Extra-UUID")
        )

        if (this.issueId != issueId) {
            // Not for us
            return
        }

        Log.verbose { "issue id: $issueId, action: $action" }
        when (action) {
            "IssueDownloader-Action-DOWNLOAD_STARTING" -> {
                expectedTotalBytes = 0L

                listener.editionWillStartDownload(issueId)
            }

            "IssueDownloader-Action-DOWNLOAD_COMPLETED" -> {
                // Reports full progress and uses the latched total as the downloaded bytes as
                // well, so both are 0 if no positive size was seen.
                listener.editionDownloadProgress(
                    issueId,
                    1f,
                    downloadedBytes = expectedTotalBytes,
                    expectedTotalBytes,
                    completed = true
                )
                expectedTotalBytes = 0L
            }

            "IssueDownloader-Action-DOWNLOAD_PROGRESS_CHANGE" -> {
                val progress = intent.getIntExtra("IssueDownloader-Extra-PROGRESS", 0)
                val downloadedBytes = intent.getFloatExtra("IssueDownloader-Extra-PROGRESS_DOWNLOADED_BYTES", 0f)
                val expectedBytes = intent.getFloatExtra("IssueDownloader-Extra-PROGRESS_EXPECTED_BYTES", 0f)

                // Later sizes are ignored until a reset. Example: a first broadcast of 5000000
                // sets the total to 5000000, and a later 6000000 still reports 5000000.
                if (expectedTotalBytes == 0L && expectedBytes > 0) {
                    expectedTotalBytes = expectedBytes.toLong()
                }

                // The percent extra becomes a fraction: 42 gives 0.42.
                listener.editionDownloadProgress(
                    issueId,
                    progress / 100.0f,
                    downloadedBytes.toLong(),
                    expectedTotalBytes,
                    completed = false
                )
            }

            "IssueDownloader-Action-ISSUE_READY" -> {
                onDownloadEnded()
                listener.editionDidDownload(issueId)
            }

            "IssueDownloader-Action-STOPPED" -> {
                // Stopped by the downloader itself, e.g. the issue was deleted; a cancel through
                // the coordinator returns above and tells the listener itself.
                onDownloadEnded()
                listener.editionDownloadCanceled(issueId)
            }

            "IssueDownloader-Action-ISSUE_OPEN_FAILED" -> {
                onDownloadEnded()
                val errorMessage = intent.getStringExtra("IssueDownloader-Extra-MESSAGE")
                // When the helper maps the message to null, the listener gets a null throwable.
                val throwable = errorMessage.ifNotNullOrBlank()?.let { Exception(it) }
                if (!notifiedError) {
                    listener.editionDidFailDownload(issueId, throwable)
                    notifiedError = true
                }
            }
        }
    }

    companion object {
        @JvmStatic
        val progressFilter: IntentFilter
            get() {
                // Built anew on each read; it lists the six actions onReceive handles, and any new
                // action has to be added to it.
                return IntentFilter("IssueDownloader-Action-DOWNLOAD_PROGRESS_CHANGE").apply {
                    addAction("IssueDownloader-Action-ISSUE_OPEN_FAILED")
                    addAction("IssueDownloader-Action-ISSUE_READY")
                    addAction("IssueDownloader-Action-STOPPED")
                    addAction("IssueDownloader-Action-DOWNLOAD_STARTING")
                    addAction("IssueDownloader-Action-DOWNLOAD_COMPLETED")
                }
            }
    }
}
