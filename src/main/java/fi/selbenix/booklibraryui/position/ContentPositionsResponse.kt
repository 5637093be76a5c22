package fi.selbenix.booklibraryui.position

/**
 * Holds the parsed positions with the raw response string and an etag that may be null.
 */
data class ContentPositionsResponse(
    val contentPositions: ContentPositions,
    val response: String,
    val etag: String?,
)
