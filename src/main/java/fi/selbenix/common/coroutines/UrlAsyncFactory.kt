/*
 * Adapts a callback-based download queue to coroutines. Each request is turned into a configured
 * URLDownload by prepareDownload. That download is then either awaited once as a suspend call in
 * make, or streamed as progress and completion events in makeFlow. Both paths register the
 * listener before queuing, and both cancel the download when the caller's coroutine or the flow's
 * collector is cancelled. Whether a request has a destination file decides the response type, and
 * the public methods cast the result to the subtype they expect.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine

class UrlAsyncFactory(internal val queue: IUrlDownloadQueue) :
    UrlAsyncFactoryInterface {


    /**
     * The request holds only the URL and no destination file, so make returns a Memory response.
     * URL(url) throws on malformed input before anything is queued.
     */
    override suspend fun makeMemory(url: String):
            UrlDownloadResponse.Memory {
        val request =
            UrlDownloadRequest(URL(url))
        return make(request) as
                UrlDownloadResponse.Memory
    }

    override suspend fun makeMemory(request:
                                    UrlDownloadRequest): UrlDownloadResponse.Memory {
        // The cast succeeds only when the request has no destinationFile. Otherwise make yields a
        // File response and the cast throws ClassCastException.
        return make(request) as
                UrlDownloadResponse.Memory
    }

    private suspend fun make(request:
                             UrlDownloadRequest): UrlDownloadResponse {
        // The listener and the cancellation hook are both set before queueDownload, so a fast
        // completion or an early cancel still reaches this continuation.
        return suspendCancellableCoroutine {
                continuation ->
            val download = prepareDownload(request)
            download.setListener(object :
                URLDownload.Listener() {
                override fun onCompletion(
                    download: URLDownload,
                    success: Boolean,
                    exception: Exception?
                ) {
                    // Once the coroutine is cancelled the result is ignored, and
                    // invokeOnCancellation has already cancelled the download.
                    if (!continuation.isCancelled) {
                        if (success) {
                            continuation.resume(if
                                    (request.destinationFile != null)
                                UrlDownloadResponse.File.make(download) else UrlDownloadResponse.Memory.make(download))
                        } else {
                            // Only the listener exception's message is kept; the exception itself
                            // is not attached as a cause.
                            continuation.resumeWithException(Exception("Download failed: ${request.url} - " +
                                    "${exception?.localizedMessage}"))
                        }
                    }
                }
            })
            continuation.invokeOnCancellation { download.cancel() }
            queue.queueDownload(download)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : UrlDownloadResponse>
            makeFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<T>> =
        callbackFlow<AsyncDownloadEvent<T>> {
            val download = prepareDownload(request)
            // Written by the listener so that awaitClose can tell whether the download still needs
            // cancelling.
            var isComplete = false
            download.setListener(object: URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    isComplete = true
                    if (success) {
                        trySendBlocking(AsyncDownloadEvent.Completed((if
                                    (request.destinationFile != null)
                            UrlDownloadResponse.File.make(download) else UrlDownloadResponse.Memory.make(download)) as T))
                        // Closing after the Completed event ends collection normally. On failure,
                        // close(exception) makes collectors receive that exception after the
                        // Failed event.
                        close()
                    } else {
                        trySendBlocking(AsyncDownloadEvent.Failed(exception))
                        close(exception)
                    }
                }

                override fun onDownloadProgress(download: URLDownload) {
                    // Progress carries the download's raw byte counts. trySendBlocking blocks the
                    // listener's thread while the channel buffer is full.
                    trySendBlocking(AsyncDownloadEvent.Progress(
                        downloadedBytes = download.receivedTotalLength,
                        expectedTotalBytes = download.expectedTotalContentLength
                    ))
                }
            })
            if (isActive) { // Don't send the download if the flow has been cancelled
                queue.queueDownload(download)
            } else {
                download.cancel()
                close()
            }
            // Suspends the producer until the channel closes. If the collector cancels first, the
            // unfinished download is cancelled here.
            awaitClose {
                if (!isComplete) {
                    download.cancel()
                }
            }
        }.cancellable()


    /**
     * Uses a file download when destinationFile is set and a memory download otherwise, then
     * copies over each optional setting. Null fields are skipped. The timeout is narrowed with
     * toInt, so values beyond Int range wrap.
     */
    internal fun prepareDownload(request: UrlDownloadRequest): URLDownload {
        val download: URLDownload = request.destinationFile?.let {
            queue.urlDownloadFactory.downloadToFile(
                request.url, it
            )
        } ?: queue.urlDownloadFactory.downloadToMemory(request.url)

        download.requestMethod = request.method

        request.headers?.let { headers ->
            for ((headerName, headerValue) in headers) {
                download.setRequestHeader(headerName,
                    headerValue)
            }
        }

        request.contentType?.let { download.setContentType(it) }
        request.bytesToUpload?.let { download.setBytesToUpload(it) }
        request.timeoutInMilliseconds?.let { download.setCallTimeout(it.toInt())
        }
        return download
    }

    override suspend fun makeFile(request: UrlDownloadRequest): UrlDownloadResponse.File {
        // Throws IllegalArgumentException without a destination file, because make would otherwise
        // build a Memory response and the cast below would fail.
        require(request.destinationFile != null)
        return make(request) as UrlDownloadResponse.File
    }

    override fun makeFileFlow(request: UrlDownloadRequest):
            Flow<AsyncDownloadEvent<UrlDownloadResponse.File>> {
        // Same precondition as makeFile, so that Completed carries a File response.
        require(request.destinationFile != null)
        return makeFlow(request)
    }

    override fun makeMemoryFlow(request: UrlDownloadRequest):
            Flow<AsyncDownloadEvent<UrlDownloadResponse.Memory>> {
        return makeFlow(request)
    }


}
