/*
 * Runs a conditional download. The delegate's stored ETag is sent as If-None-Match and the
 * download is queued. The completion listener then sorts the HTTP status into success, not
 * modified or failure. On success the new ETag is written back to the delegate before it is
 * notified, so the next call sends it. The isDownloading flag ignores calls made while a download
 * is pending, and the completion callback clears it.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

class EtagDownload(
    private val download: URLDownload,
    private val downloadQueue: IUrlDownloadQueue
) {
    enum class Result {
        SUCCESS,
        NOT_MODIFIED,
        FAILED,
    }

    interface Delegate {
        fun onDownloadCompleted(download: URLDownload, result: Result)
        var etag: String?
    }

    private var isDownloading = false

    fun download(delegate: Delegate) {
        if (isDownloading) return

        val etag = delegate.etag
        download.setRequestHeader("If-None-Match", etag)

        // The download always starts from the beginning instead of resuming.
        download.setCanTryResume(false)

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(completedDownload: URLDownload, completed: Boolean, error: Exception?) {
                isDownloading = false
                val result: Result = result(completedDownload, completed)

                if (result == Result.SUCCESS) {
                    delegate.etag = completedDownload.etag
                }
                if (result == Result.FAILED) {
                    Log.error(error ?: Exception("Unknown error in download. HTTP status code: ${completedDownload.httpStatusCode}"))
                }
                delegate.onDownloadCompleted(completedDownload, result)
            }
        })

        isDownloading = true
        downloadQueue.queueDownload(download)
    }

    companion object {
        fun result(download: URLDownload, completed: Boolean): Result {
            // Example: a completed 206 gives SUCCESS, a 304 gives NOT_MODIFIED even when not
            // completed, and a completed 500 or an incomplete 200 gives FAILED.
            val ok = download.httpStatusCode == 200
            val partial = download.httpStatusCode == 206
            val notModified = download.httpStatusCode == 304

            if (completed && (ok || partial)) {
                return Result.SUCCESS
            } else if (notModified) {
                return Result.NOT_MODIFIED
            } else {
                return Result.FAILED
            }
        }
    }
}
