/*
 * Models a download as byte progress, a completed response or a failure with an optional
 * exception. Progress and Failed use Nothing, so they fit any AsyncDownloadEvent<T>.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.rx.UrlDownloadResponse

sealed interface AsyncDownloadEvent<out T : UrlDownloadResponse> {
  data class Progress(val downloadedBytes: Long, val expectedTotalBytes: Long) : AsyncDownloadEvent<Nothing>
  data class Completed<T : UrlDownloadResponse>(val response: UrlDownloadResponse) : AsyncDownloadEvent<T>
  data class Failed(val error: Exception?) : AsyncDownloadEvent<Nothing>
}
