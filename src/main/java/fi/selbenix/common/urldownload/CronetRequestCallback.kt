/*
 * Drives one Cronet download. The callback receives redirect, response, read, success, failure and
 * cancel events and records the status, headers, ETag and length onto the URLDownload. Body bytes
 * pass through a channel into either a FileOutputStream on the destination file or an in-memory
 * buffer that becomes downloadedBytes when it is closed. Every event first reports to the timeout
 * handler. When the callback cancels a request on purpose it sets cancelReason before calling
 * cancel, and onCanceled later maps that reason onto onFailed or onSucceeded, which hand the
 * download to the retry handler or to the completion listener.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import fi.selbenix.common.utils.getCaseInsensitive
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

internal class CronetRequestCallback private constructor(
    private val download: URLDownload,
    private val retryHandler: CronetRetryHandler,
    private val timeoutHandler: CronetRequestTimeoutHandler,
    private var listener: CronetRequestCompletionListener,
) : UrlRequest.Callback() {

    /**
     * Why the callback itself canceled the request. onCanceled reads it to decide whether that
     * cancel ends as a failure, a success or, when it is null, only a possible timeout failure.
     */
    enum class CancelReason {
        UNSATISFIABLE_RANGE,
        FULL_FILE_ON_DISK,
        SKIP_BODY_DOWNLOAD,
    }

    private var outputStream: OutputStream? = null
    private var receiveChannel: WritableByteChannel? = null
    /**
     * Taken from the Content-Length header, and 0 when that header is absent. receivedBytes counts
     * only the bytes of this request and starts at 0 even when the file is being appended to.
     */
    private var contentLength: Long = 0
    private var receivedBytes: Long = 0

    private var cancelReason: CancelReason? = null

    override fun onRedirectReceived(cronetUrlRequest: UrlRequest?, cronetUrlResponseInfo: UrlResponseInfo?, newLocationUrl: String?) {
        timeoutHandler.didReceiveResponse()

        if (download.isCanceled) {
            cronetUrlRequest?.cancel()
            return
        }

        Log.verbose { "Redirect: ${download.URL} -> $newLocationUrl" }

        val currentUrl = cronetUrlResponseInfo?.url
        // This is null when either URL is unknown. Only an explicit false blocks the redirect, so
        // a missing URL lets the redirect go ahead.
        val shouldAllowRedirect = if (currentUrl != null && newLocationUrl != null) {
            shouldAllowRedirect(URL(currentUrl), newLocationUrl)
        } else {
            null
        }

        if (shouldAllowRedirect == false) {
            // As with a failed body write below, throwing here ends the request through onFailed.
            throw IOException("HTTP scheme changed, not allowing redirect")
        }

        // Check if cookies match and if not, start a new request to handle cookies and retry redirecting
        retryHandler.cookieRedirectRequest(cronetUrlResponseInfo, newLocationUrl)?.let {
            // The old request is canceled before the replacement starts. cancelReason stays null,
            // so onCanceled fails this request only if the download has timed out.
            cronetUrlRequest?.cancel()
            it.invoke()
        } ?: run {
            cronetUrlRequest?.followRedirect()
        }
    }

    @Suppress("ReturnCount")
    override fun onResponseStarted(cronetUrlRequest: UrlRequest?, cronetUrlResponseInfo: UrlResponseInfo?) {
        var aborted = false
        timeoutHandler.didReceiveResponse()

        if (download.isCanceled) {
            cronetUrlRequest?.cancel()
            return
        }

        Log.verbose { "${download.URL}: $cronetUrlResponseInfo" }

        cronetUrlResponseInfo
            ?.allHeaders
            ?.let { responseHeaders ->
                download.responseHeaders = HeaderUtils.getFlattenedHeaderFields(responseHeaders)
            }
        cronetUrlResponseInfo?.let {
            download.httpStatusCode = it.httpStatusCode
        }
        cronetUrlResponseInfo
            ?.allHeaders
            ?.let { responseHeaders ->
                responseHeaders.getCaseInsensitive("ETag")?.let {
                    download.etag = it.firstOrNull()
                }
                responseHeaders.getCaseInsensitive("Content-Length")?.let {
                    // A missing first value gives 0. A non-numeric value makes toLong throw.
                    contentLength = it.firstOrNull()?.toLong() ?: 0
                }
            }
        download.expectedContentLength = contentLength
        download.notifyListenerOnReceivedResponse()

        // The aborted flag makes the three outcomes exclusive, so at most one cancelReason is set.
        // A 416 response is checked first and takes priority over the full-file check.
        if (cronetUrlResponseInfo?.httpStatusCode == 416) {
            // Request Range Not Satisfiable
            cancelReason = CancelReason.UNSATISFIABLE_RANGE
            cronetUrlRequest?.cancel()
            aborted = true
        }

        if (!aborted && retryHandler.isFullFileOnDisk(contentLength)) {
            cancelReason = CancelReason.FULL_FILE_ON_DISK
            cronetUrlRequest?.cancel()
            aborted = true
        }

        if (!aborted && shouldDownloadBody()) {
            prepareDownload()

            // One 64 KiB direct buffer is allocated per response and is reused for every later
            // read in onReadCompleted.
            cronetUrlRequest?.read(ByteBuffer.allocateDirect(65536))
            (outputStream as? FileOutputStream)?.takeIf {
                // Do not truncate in case of a partial response from server,
                // since it would result in file corruption.
                !download.canTryResume() || download.httpStatusCode != 206
            }?.channel?.truncate(0)
            // The file is emptied unless this is a resumable 206 reply. For example, if resume was
            // attempted but the server replied 200 with the whole body, the old bytes are dropped
            // so the full body is not appended after them.
            timeoutHandler.didStartReading()
        } else if (!aborted) {
            cancelReason = CancelReason.SKIP_BODY_DOWNLOAD
            cronetUrlRequest?.cancel()
        }
    }

    private fun shouldDownloadBody(): Boolean {
        return download.responseInterceptor.shouldDownloadBody(
            statusCode = download.httpStatusCode,
            httpMethod = download.requestMethod,
            headers = download.responseHeaders
        )
    }

    private fun prepareDownload() {
        download.destinationFile?.let {
            // Append mode lets a 206 partial body continue after the bytes already in the file.
            val isAppending = download.canTryResume()
            outputStream = FileOutputStream(it, isAppending)
        } ?: run {
            outputStream = ByteArrayOutputStream()
        }

        receiveChannel = Channels.newChannel(outputStream)
    }

    override fun onReadCompleted(cronetUrlRequest: UrlRequest?, cronetUrlResponseInfo: UrlResponseInfo?, byteBuffer: ByteBuffer?) {
        timeoutHandler.didRead()

        if (download.isCanceled) {
            cronetUrlRequest?.cancel()
            return
        }

        // flip sets the limit to the bytes Cronet filled and the position to 0, so the write
        // consumes exactly that chunk.
        byteBuffer?.flip()
        try {
            receiveChannel?.write(byteBuffer)
        } catch (e: IOException) {
            // A failed write is logged and rethrown, which ends the request through Cronet's failure path.
            Log.error(e)
            throw e
        }

        // After the write, the position equals the number of bytes written. For example, a
        // 65536-byte chunk after 10000 bytes makes the total 75536.
        receivedBytes += byteBuffer?.position()?.toLong() ?: 0L
        download.onProgressUpdate(receivedBytes, contentLength)
        // clear makes the whole buffer free again, so the next read can refill the same buffer.
        byteBuffer?.clear()
        cronetUrlRequest?.read(byteBuffer)
    }

    override fun onSucceeded(cronetUrlRequest: UrlRequest?, cronetUrlResponseInfo: UrlResponseInfo?) {
        timeoutHandler.didComplete()

        // The stream is closed before the canceled check, so the file handle is released even for
        // a canceled download.
        closeOutputStream(outputStream)
        if (download.isCanceled) {
            return
        }

        Log.debug { "Download completed successfully, URL: ${download.URL}, status: ${download.httpStatusCode}" }

        download.notifyListenerOnDownloadComplete(true, null)
        listener.onDownloadCompleted(download)
    }

    override fun onFailed(cronetUrlRequest: UrlRequest?, cronetUrlResponseInfo: UrlResponseInfo?, cronetException: CronetException?) {
        timeoutHandler.didComplete()

        closeOutputStream(outputStream)

        if (download.isCanceled) {
            return
        }

        // retryRequest returns an action when a retry should start. A null result means no retry,
        // so the download completes as a failure.
        retryHandler.retryRequest(cronetException)?.invoke() ?: run {
            Log.debug { "Download failed for URL: ${download.URL}" }
            download.notifyListenerOnDownloadComplete(false, cronetException)
            listener.onDownloadCompleted(download)
        }
    }

    override fun onCanceled(cronetUrlRequest: UrlRequest?, cronetUrlResponseInfo: UrlResponseInfo?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        // The listener hears of the cancel before any reason-based completion. onFailed and
        // onSucceeded called from here run didComplete and closeOutputStream a second time.
        listener.onCancelCompleted(download)

        if (!download.isCanceled) {
            when (cancelReason) {
                CancelReason.UNSATISFIABLE_RANGE -> {
                    Log.debug { "Failing request due to unsatisfiable range." }
                    // This is recorded so that the next retry checks whether the file on disk is
                    // already complete.
                    download.checkForFullFileInNextRetry = true
                    onFailed(cronetUrlRequest, cronetUrlResponseInfo, UnsatisfiableRangeException())
                }

                CancelReason.FULL_FILE_ON_DISK -> {
                    // The download is reported as fully done, for example 5000 of 5000 bytes,
                    // because no body bytes were read.
                    download.onProgressUpdate(contentLength, contentLength)
                    onSucceeded(cronetUrlRequest, cronetUrlResponseInfo)
                }

                CancelReason.SKIP_BODY_DOWNLOAD -> {
                    // Requests that were purposely skipped but should be treated as success
                    onSucceeded(cronetUrlRequest, cronetUrlResponseInfo)
                }

                null -> {
                    // When the user did not cancel and no reason was set, only a timeout turns the
                    // cancel into a failure. Otherwise nothing follows beyond the listener call
                    // above.
                    if (download.didTimeout()) {
                        onFailed(cronetUrlRequest, cronetUrlResponseInfo, TimeoutException())
                    }
                }
            }
        }
    }

    private fun closeOutputStream(outputStream: OutputStream?) {
        when (outputStream) {
            is ByteArrayOutputStream -> {
                // Download without destination path
                download.downloadedBytes = outputStream.toByteArray()

                outputStream.close()
            }

            is FileOutputStream -> {
                outputStream.flush()
                outputStream.close()
            }

            else -> {
            }
        }
    }

    companion object {
        /**
         * Returns null when the destination's parent directory is missing and cannot be created.
         * The factory turns that null into an IOException.
         */
        fun callback(
            download: URLDownload,
            retryHandler: CronetRetryHandler,
            timeoutHandler: CronetRequestTimeoutHandler,
            listener: CronetRequestCompletionListener,
        ): CronetRequestCallback? {
            download.destinationFile?.let { file ->
                val fileParentDir = file.parentFile
                if (fileParentDir?.exists() == false &&
                    fileParentDir.mkdirs().not()
                ) {
                    Log.error { "Could not create parent directory for file at: $fileParentDir" }
                    return null
                }
            }
            return CronetRequestCallback(download, retryHandler, timeoutHandler, listener)
        }
    }

    // Allows redirects that keep the scheme or upgrade from http to https.
    fun shouldAllowRedirect(previousUrl: URL, newUrl: String?): Boolean {
        // The location is resolved against the current URL, so a relative location such as "/next"
        // on an https page becomes https and is allowed. A move from https to http is rejected.
        val redirectUrl = URL(previousUrl, newUrl)

        val schemeIsEqual = previousUrl.protocol == redirectUrl.protocol
        val changedButAllowed = previousUrl.protocol == "http" && redirectUrl.protocol == "https"

        return schemeIsEqual || changedButAllowed
    }
}
