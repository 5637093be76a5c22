package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.common.Guid
import java.util.Date

/**
 * The defaults come from Metadata, so any change to the rules there applies here too.
 */
interface SharedBookMetadata : Metadata {
    val allRelated: Collection<Related>
    val audioExternalIds: List<ExternalId>?
    val audioPublicationDate: Date?
    val bookTypes: Collection<BookType>
    val extraMetadata: BookExtraMetadata?
    val publisherName: String?
    val textExternalIds: List<ExternalId>?

    /**
     * The audio item whose guid matches, or null when none does.
     */
    fun audioItem(guid: Guid): AudioItem?
}
