/*
 * Merges the audiobook and text editions of one title into a single SharedBookMetadata. Every
 * overridden field is fixed once in init. Format flags come from the edition that owns that
 * format. Title, author and description prefer the audiobook, while cover data prefers the text
 * edition. Identity and audio item lookups follow the audiobook edition.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.ifNotNullOrBlank
import java.net.URL
import java.util.Date

data class CombinedBookMetadata(
    val audiobookMetadata: BookMetadata,
    val textMetadata: BookMetadata
) : SharedBookMetadata {
    override val hasEpub: Boolean
    override val hasAudiobook: Boolean
    override val hasAudio: Boolean
    override val hasEdition: Boolean
    override val hasEpub3: Boolean
    override val isMusic: Boolean
    override val isPodcast: Boolean
    override val title: String
    override val authorOrArtist: String?
    override val isFreelyAvailable: Boolean
    override val coverUrl: URL?
    override val coverWidth: Int
    override val coverHeight: Int
    override val description: String?
    override val guid: Guid
    override val kind: MediaKind
    override val bookTypes: Collection<BookType>
    override val publicationDate: Date?
    override val audioPublicationDate: Date?
    override val publisherName: String?
    override val extraMetadata: BookExtraMetadata?
    override val audioDuration: Int?
    override val allRelated: Collection<Related>
    override val textExternalIds: List<ExternalId>?
    override val audioExternalIds: List<ExternalId>?

    val guids: Collection<Guid>

    /**
     * Values are read once here, and the data-class equals and hashCode use only the two
     * constructor properties.
     */
    init {
        hasEpub = textMetadata.hasEpub
        hasAudiobook = audiobookMetadata.hasAudiobook
        hasAudio = audiobookMetadata.hasAudio
        hasEdition = textMetadata.hasEdition
        hasEpub3 = textMetadata.hasEpub3
        isMusic = audiobookMetadata.isMusic
        isPodcast = audiobookMetadata.isPodcast
        // When ifNotNullOrBlank gives null for the audiobook title, the text title is used;
        // authorOrArtist and description fall back the same way.
        title = audiobookMetadata.title.ifNotNullOrBlank() ?: textMetadata.title
        authorOrArtist = audiobookMetadata.authorOrArtist.ifNotNullOrBlank() ?: textMetadata.authorOrArtist
        // Free only when both editions are free, so true and false gives false.
        isFreelyAvailable = audiobookMetadata.isFreelyAvailable && textMetadata.isFreelyAvailable
        coverUrl = textMetadata.coverUrl ?: audiobookMetadata.coverUrl
        // Width and height follow whichever edition supplied coverUrl, so a text cover is never
        // paired with audiobook dimensions; with no text cover, all three come from the audiobook.
        coverWidth = if (textMetadata.coverUrl != null) textMetadata.coverWidth else audiobookMetadata.coverWidth
        coverHeight = if (textMetadata.coverUrl != null) textMetadata.coverHeight else audiobookMetadata.coverHeight
        description = audiobookMetadata.description.ifNotNullOrBlank() ?: textMetadata.description
        // The merged item takes the audiobook's guid and kind; the text guid survives only in
        // guids.
        guid = audiobookMetadata.guid
        kind = audiobookMetadata.kind
        // setOfNotNull drops whichever of textType and audioType is null, and an equal pair
        // collapses to one element.
        bookTypes = setOfNotNull(textType, audioType)
        publicationDate = textMetadata.publicationDate
        audioPublicationDate = audiobookMetadata.audioPublicationDate
        publisherName = audiobookMetadata.publisherName
        extraMetadata = audiobookMetadata.extraMetadata ?: textMetadata.extraMetadata
        audioDuration = audiobookMetadata.audioDuration
        // Audiobook related items come first, then the text ones; duplicates are kept.
        allRelated = listOf(audiobookMetadata.allRelated, textMetadata.allRelated).flatten()
        // Each external-id list prefers the edition it describes and uses the other edition's list
        // only when that one is null.
        textExternalIds = textMetadata.textExternalIds ?: audiobookMetadata.textExternalIds
        audioExternalIds = audiobookMetadata.audioExternalIds ?: textMetadata.audioExternalIds

        // A set, so when both editions share a guid it holds a single element.
        guids = mutableSetOf(audiobookMetadata.guid, textMetadata.guid)
    }

    /**
     * Audio items are always looked up in the audiobook edition, whatever guid is passed.
     */
    override fun audioItem(guid: Guid) = audiobookMetadata.audioItem(guid = guid)
}
