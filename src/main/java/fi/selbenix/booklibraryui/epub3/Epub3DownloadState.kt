/*
 * A book is downloaded, not downloaded, or downloading with a session to follow or cancel.
 */
package fi.selbenix.booklibraryui.epub3

sealed interface Epub3DownloadState {
  data object Downloaded : Epub3DownloadState
  class Downloading(val session: Epub3DownloadSession) : Epub3DownloadState
  data object NotDownloaded : Epub3DownloadState
}
