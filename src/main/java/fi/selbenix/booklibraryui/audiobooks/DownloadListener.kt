/*
 * Turns DownloadManager callbacks into OfflineTrackEvent values on the shared subject, keyed by a
 * Guid parsed from each request id. While a download is in the downloading state, a timer on the
 * given scheduler republishes its byte counts every 500 ms; trackedDownloads holds, per guid, the
 * Download being polled and that timer's subscription. Completion, failure, stop, removal and
 * restart cancel the timer before any final event is published.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

internal class DownloadListener(
    private val offlineTrackEventsPublisher: PublishSubject<OfflineTrackEvent>,
    private val scheduler: Scheduler,
) : DownloadManager.Listener {
    /**
     * An entry exists for a guid only while its progress timer is running.
     */
    private val trackedDownloads: MutableMap<Guid, Pair<Download, Disposable?>> = mutableMapOf()

    private fun publishDownloadProgress(guid: Guid, download: Download) {
        offlineTrackEventsPublisher.onNext(
            OfflineTrackEvent.Progress(
                guid,
                download.bytesDownloaded,
                download.contentLength
            )
        )
    }

    private fun startProgressUpdates(guid: Guid, download: Download) {
        // Publishing right away covers the first 500 ms, since interval emits only after one
        // period has passed.
        publishDownloadProgress(guid, download)

        val pair = trackedDownloads[guid]
        // The same Download object is already being polled, so the running timer is kept; a
        // different object replaces the old timer so later ticks read the newer one.
        if (pair?.first === download) return

        pair?.second?.dispose()

        trackedDownloads[guid] =
            download to Observable
                .interval(500, TimeUnit.MILLISECONDS, scheduler)
                .subscribe { publishDownloadProgress(guid, download) }
    }

    private fun stopProgressUpdates(guid: Guid) {
        trackedDownloads.remove(guid)?.second?.dispose()
    }

    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?,
    ) {
        // Requests whose id yields no Guid are ignored.
        val guid: Guid = Guid.newGuid(download.request.id) ?: return
        Log.verbose { "id: $guid, state: ${download.state}, bytes downloaded: ${download.bytesDownloaded}" }

        when (download.state) {
            Download.STATE_COMPLETED -> {
                stopProgressUpdates(guid)
                offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Downloaded(guid))
            }
            Download.STATE_QUEUED -> {
                offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Queued(guid))
            }
            Download.STATE_DOWNLOADING -> {
                startProgressUpdates(guid, download)
            }
            Download.STATE_FAILED -> {
                stopProgressUpdates(guid)
                // A failure without an exception still produces DownloadFailed, with a generic
                // exception.
                val exception: Exception = finalException ?: Exception("Failed with no exception")
                Log.error { "Failed: $exception" }
                offlineTrackEventsPublisher.onNext(OfflineTrackEvent.DownloadFailed(guid, exception))
            }
            // These states only cancel polling and publish no event.
            Download.STATE_STOPPED, Download.STATE_REMOVING, Download.STATE_RESTARTING -> {
                stopProgressUpdates(guid)
            }
        }
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        val guid: Guid = Guid.newGuid(download.request.id) ?: return
        Log.debug { "Download removed: $guid" }
        stopProgressUpdates(guid)
        offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Deleted(guid))
    }
}
