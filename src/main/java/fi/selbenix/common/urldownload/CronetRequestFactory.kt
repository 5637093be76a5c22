/*
 * Builds Cronet UrlRequests for a URLDownload. request gives each new UrlRequest its own timeout
 * handler and wraps both in a Request. cronetRequest sets the method, headers, a resume Range
 * header and the upload body. When no retry handler is passed, a new CronetRetryHandler is created
 * and given this factory. The built request is also stored on the download as its cancelable
 * network request.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.utils.getCaseInsensitive
import java.io.IOException
import java.util.concurrent.Executor
import org.chromium.net.CronetEngine
import org.chromium.net.UploadDataProvider
import org.chromium.net.UrlRequest
import org.chromium.net.apihelpers.UploadDataProviders

internal class CronetRequestFactory(
    private val engine: CronetEngine,
    private val requestExecutor: Executor,
    private val listener: CronetRequestCompletionListener,
) {
    @JvmOverloads
    fun request(
        download: URLDownload,
        retryHandler: CronetRetryHandler? = null,
        isHigherAcceptRanges: Boolean = false,
        redirectedUrl: String? = null,
    ): Request {
        // A fresh timeout handler is created for each request and shared by its callback and the
        // returned Request.
        val timeoutHandler = CronetRequestTimeoutHandler(download)
        val cronetRequest = cronetRequest(
            download = download,
            retryHandler = retryHandler,
            timeoutHandler = timeoutHandler,
            isHigherAcceptRanges = isHigherAcceptRanges,
            redirectedUrl = redirectedUrl,
        )
        return Request(download, cronetRequest, timeoutHandler)
    }

    private fun cronetRequest(
        download: URLDownload,
        retryHandler: CronetRetryHandler?,
        timeoutHandler: CronetRequestTimeoutHandler,
        isHigherAcceptRanges: Boolean,
        redirectedUrl: String?,
    ): UrlRequest {
        // redirectedUrl, when given, replaces the download's own URL as the request target.
        val urlRequestBuilder = engine.newUrlRequestBuilder(
            redirectedUrl ?: download.URL.toString(),
            CronetRequestCallback.callback(
                download = download,
                retryHandler = retryHandler ?: CronetRetryHandler(download, this),
                listener = listener,
                timeoutHandler = timeoutHandler,
            ) ?: throw IOException("Could not prepare the destination file of ${download.URL}"),
            requestExecutor,
        )
        urlRequestBuilder.setHttpMethod(download.requestMethodString())

        download.requestHeaders?.onEach { (headerName, headerValue) ->
            val name = HeaderUtils.lossyConvertToAscii(headerName)
            val value = HeaderUtils.lossyConvertToAscii(headerValue)
            urlRequestBuilder.addHeader(name, value)
        }

        download.destinationFile?.let { file ->
            if (file.exists()) {
                if (download.canTryResume()) {
                    val bytesInFile = file.length()
                    if (bytesInFile > 0) {
                        // With isHigherAcceptRanges the range starts one byte before the end of
                        // the file. For example, a 1000-byte file sends "bytes=999-" instead of
                        // "bytes=1000-". rangeBeginValue records the start that was used.
                        val actualFilePos = if (isHigherAcceptRanges) bytesInFile - 1 else bytesInFile
                        download.rangeBeginValue = actualFilePos
                        urlRequestBuilder.addHeader("Range", "bytes=$actualFilePos-")
                    }
                }
            }
        }

        download.bytesToUpload?.let {
            val contentTypeKey = "content-type"

            // The lookup ignores case, so a caller-supplied content type header in any casing
            // suppresses both the download's contentType and the default.
            val headerContentType = download.requestHeaders?.getCaseInsensitive(contentTypeKey)

            if (headerContentType == null) {
                val contentType = download.contentType
                if (contentType != null) {
                    urlRequestBuilder.addHeader("Content-Type", contentType)
                } else {
                    // Set a default content type if not available.
                    urlRequestBuilder.addHeader("Content-Type", "application/octet-stream")
                }
            }

            val uploadProvider: UploadDataProvider = UploadDataProviders.create(it)
            // The upload body is read on the same executor that runs the callbacks.
            urlRequestBuilder.setUploadDataProvider(uploadProvider, requestExecutor)
        }

        return urlRequestBuilder.build().also {
            // Storing the built request on the download lets the download cancel it later.
            download.networkRequest = CancelableCronetRequest(it)
        }
    }
}
