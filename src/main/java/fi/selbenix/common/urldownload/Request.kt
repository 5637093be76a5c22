package fi.selbenix.common.urldownload

import org.chromium.net.UrlRequest

/** One Cronet request of a download, started together with its timeout watch. */
internal class Request(
    private val download: URLDownload,
    private val urlRequest: UrlRequest,
    private val timeoutHandler: CronetRequestTimeoutHandler,
) {
    fun start() {
        if (download.isCanceled) {
            return
        }
        timeoutHandler.start()
        urlRequest.start()
    }
}
