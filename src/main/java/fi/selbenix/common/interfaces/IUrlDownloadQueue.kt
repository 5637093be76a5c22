package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload

/** A queue that runs URLDownloads and makes new ones through its factory. */
interface IUrlDownloadQueue {
    val urlDownloadFactory: UrlDownloadFactory

    fun queueDownload(download: URLDownload)

    fun queueDownload(download: URLDownload, addFirst: Boolean)

    fun cancelAllDownloads()

    fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload)

    fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int)
}
