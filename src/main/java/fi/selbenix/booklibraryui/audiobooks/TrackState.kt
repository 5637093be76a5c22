package fi.selbenix.booklibraryui.audiobooks

sealed class TrackState {

    /**
     * No download is known for the track; also set when a download is deleted.
     */
    object None : TrackState()

    /** The download has been queued. */
    object Queued : TrackState()

    /** The download has successfully completed. */
    object Downloaded : TrackState()

    /**
     * The download has failed. See [error] for details.
     */
    data class Failed(val error: Throwable) : TrackState()

    /**
     * There is an ongoing download.
     */
    data class Downloading(var downloadedBytes: Long, val contentLength: Long) : TrackState()
}
