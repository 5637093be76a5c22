/*
 * Sealed exception hierarchy for audiobook failures: HTTP status and bad-response errors keep the
 * URL and status code, and a missing track keeps its Guid.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import java.net.URL

sealed class AudiobooksError : Exception() {

    data class BadHttpStatus(
        val url: URL,
        val statusCode: Int,
    ) : AudiobooksError()

    data class BadResponse(
        val url: URL,
        val response: String,
        val statusCode: Int,
        val exception: Exception? = null,
    ) : AudiobooksError()

    object PlayerNotUsable : AudiobooksError()

    data class TrackNotFound(
        val trackGuid: Guid,
    ) : AudiobooksError()
}
