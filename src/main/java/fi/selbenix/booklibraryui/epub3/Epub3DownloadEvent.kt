/*
 * A download reports one of these: it finished with the book, it failed with an optional error, or
 * it sent byte counts so far.
 */
package fi.selbenix.booklibraryui.epub3

sealed interface Epub3DownloadEvent {
  data class Completed(val epub3 : Epub3) : Epub3DownloadEvent
  data class Failed(val error: Exception?) : Epub3DownloadEvent
  data class Progress(val downloadedBytes: Long, val expectedTotalBytes: Long) : Epub3DownloadEvent
}
