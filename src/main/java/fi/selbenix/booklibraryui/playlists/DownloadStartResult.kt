/*
 * Outcomes of starting a playlist download, as returned by PlaylistDownloadManager.toggleDownload.
 */
package fi.selbenix.booklibraryui.playlists

sealed class DownloadStartResult {
    object Started : DownloadStartResult()
    object Downloaded : DownloadStartResult()
    object Stopped : DownloadStartResult()
    object AudiobookNotFoundError : DownloadStartResult()
}
