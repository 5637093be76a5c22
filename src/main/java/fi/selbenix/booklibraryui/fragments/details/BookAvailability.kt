/*
 * Decides whether a book's text or audio form can be opened now. The matching content flag must be
 * set, and its publication date must have passed or be missing. Only SharedBookMetadata supplies
 * dates, so any other metadata counts as dated null.
 */
package fi.selbenix.booklibraryui.fragments.details

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import java.util.Date

private fun audioPublicationDate(metadata: Metadata): Date? =
    (metadata as? SharedBookMetadata)?.audioPublicationDate

/**
 * Returns whether a book of the given [bookType] can be accessed for the provided [metadata].
 * Playlists always count as available audio.
 */
internal fun isBookTypeAvailable(bookType: BookType, metadata: Metadata): Boolean =
    when (bookType) {
        is BookType.Text -> {
            metadata.hasText && isCurrentDateAfterPublicationDate(publicationDate(metadata))
        }
        is BookType.Audio -> {
            // A PlaylistResponse counts as available before hasAudio or any date is checked.
            metadata is PlaylistResponse || (metadata.hasAudio && isCurrentDateAfterPublicationDate(
                audioPublicationDate(metadata)
            ))
        }
    }

private fun isCurrentDateAfterPublicationDate(date: Date?): Boolean {
    // A null date counts as published; a date equal to the current millisecond is not yet after
    // it.
    return date == null || System.currentTimeMillis() > date.time
}

private fun publicationDate(metadata: Metadata): Date? =
    if (metadata is SharedBookMetadata) metadata.publicationDate else null
