/*
 * Download status of an item, with progress only while downloading.
 */
package fi.selbenix.booklibraryui.viewmodel

sealed class DownloadState {
    data class Downloading(val progress: Int) : DownloadState()
    object Downloaded : DownloadState()
    object NotDownloaded : DownloadState()
}
