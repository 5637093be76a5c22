package fi.selbenix.common.urldownload

/** Told when a request of a download has ended, so its queue can move on. */
interface CronetRequestCompletionListener {
    fun onDownloadCompleted(download: URLDownload)

    fun onCancelCompleted(download: URLDownload)
}
