/*
 * Identifies an edition by UUID; its nested LoadingState holds download progress, byte counts and
 * a preparation flag.
 */
package fi.selbenix.booklibraryui

import java.util.UUID

data class BooksEdition(val uuid: UUID) {
    data class LoadingState(
        val progress: Float,
        val downloadedBytes: Long,
        val expectedTotalBytes: Long,
        val isBeingPreparedForPresentation: Boolean
    )
}
