/*
 * Builds RxJava Singles that run URL downloads through a shared queue and emit either a
 * file-backed or a memory-backed response. The companion's make binds a queue into the factory's
 * request-to-Single function. Each subscription creates a download, applies the request's method,
 * headers, content type, upload bytes and timeout, queues it, and completes from the download's
 * completion listener. Disposing before completion cancels the download. The typed methods cast
 * the generic response to the subtype the caller expects.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import io.reactivex.Single

class UrlSingleFactory(
    private val make: (request: UrlDownloadRequest) -> Single<UrlDownloadResponse>
) {
    companion object {
        fun make(queue: IUrlDownloadQueue): UrlSingleFactory {
            return UrlSingleFactory { request -> makeDownload(queue, request) }
        }

        private fun makeDownload(
            queue: IUrlDownloadQueue,
            request: UrlDownloadRequest
        ): Single<UrlDownloadResponse> {
            // Deferring gives each subscriber its own download and cancelable variable, so
            // subscribing again starts a fresh download instead of sharing one.
            return Single.defer<UrlDownloadResponse> {
                var cancelable: Cancelable? = null
                Single
                .create<UrlDownloadResponse> { emitter ->
                    fun makeResponse(download: URLDownload): UrlDownloadResponse {
                        // The response kind follows whether the request named a destination file,
                        // not which download call was made.
                        return if (request.destinationFile != null) {
                            UrlDownloadResponse.File.make(download)
                        } else {
                            UrlDownloadResponse.Memory.make(download)
                        }
                    }

                    // Falls back to an in-memory download when no file download could be made
                    val download = request.destinationFile?.let { destination ->
                        queue.urlDownloadFactory.downloadToFile(request.url, destination)
                    } ?: queue.urlDownloadFactory.downloadToMemory(request.url)

                    download.requestMethod = request.method
                    request.headers?.forEach { header -> download.setRequestHeader(header.key, header.value) }
                    request.contentType?.let { download.setContentType(it) }
                    request.bytesToUpload?.let { download.bytesToUpload = it }
                    request.timeoutInMilliseconds?.let { download.setCallTimeout(it.toInt()) }

                    download.setListener(object : URLDownload.Listener() {
                        override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                            // Clearing the reference on completion keeps a later dispose from
                            // cancelling a download that has already finished.
                            cancelable = null

                            // After disposal the result is dropped, and failures are not forwarded
                            // either.
                            if (emitter.isDisposed) {
                                return
                            }

                            if (success) {
                                emitter.onSuccess(makeResponse(download))
                            } else {
                                // When the listener passes no exception, a generic one naming the
                                // URL is used, so subscribers always receive a DownloadError.
                                emitter.onError(
                                    DownloadError(
                                        request.url,
                                        error ?: Exception("Download failed: ${request.url}")
                                    )
                                )
                            }
                        }
                    })
                    queue.queueDownload(download, request.prioritized)

                    cancelable = download
                }
                .doOnDispose {
                    cancelable?.cancel()
                }
            }
        }
    }

    fun makeFileSingle(request: UrlDownloadRequest): Single<UrlDownloadResponse.File> {
        // Throws IllegalArgumentException at call time, before any Single exists, when the request
        // has no destination file.
        require(request.destinationFile != null)
        return make(request).map { response -> response as UrlDownloadResponse.File }
    }

    fun makeMemorySingle(request: UrlDownloadRequest): Single<UrlDownloadResponse.Memory> {
        // A request with a destination file yields a File response, so this cast then fails and
        // reaches subscribers as an error.
        return make(request).map { response -> response as UrlDownloadResponse.Memory }
    }
}
