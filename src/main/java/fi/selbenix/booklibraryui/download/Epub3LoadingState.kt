package fi.selbenix.booklibraryui.download

/**
 * Download state of the EPUB3 content.
 */
data class Epub3LoadingState(
    /**
     * Total number of bytes downloaded.
     */
    val totalBytesDownloaded: Long,

    /**
     * Total number of bytes expected.
     */
    val totalExpectedByteLength: Long
)
