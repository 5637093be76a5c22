package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

/**
 * This represents a Book from a book library.
 *
 * The Book is the domain object, within the context of the library.
 */
data class Book(val guid: Guid, val title: String, val author: String, val isFree: Boolean, val isPodcast: Boolean, val kind: MediaKind) {
    companion object {
        /**
         * A missing author or artist becomes an empty string, so author is never null.
         */
        internal fun fromMetadata(metadata: Metadata): Book = Book(
            metadata.guid,
            metadata.title.orEmpty(),
            metadata.authorOrArtist.orEmpty(),
            metadata.isFreelyAvailable,
            metadata.isPodcast,
            metadata.kind
        )
    }
}
