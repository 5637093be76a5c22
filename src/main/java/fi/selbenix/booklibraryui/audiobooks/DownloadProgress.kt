package fi.selbenix.booklibraryui.audiobooks

sealed class DownloadProgress {
    object Waiting : DownloadProgress()
    /**
     * Raw byte counts, for example 250 of 1000 bytes is 25%.
     */
    data class Progress(
        val bytesDownloaded: Long,
        val bytesExpected: Long
    ) : DownloadProgress()
    data class TrackDownloaded(val track: Track) : DownloadProgress()
    data class DownloadFailed(val error: Throwable) : DownloadProgress()
    object AllTracksDownloaded : DownloadProgress()
}
