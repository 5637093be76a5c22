/*
 * Derives the shared metadata rules from the raw serialized fields of one item. The kind, music
 * and audiobook flags all come from parsing kindString through MediaKind.fromString, while the
 * text and download rules in Metadata's defaults read the has* flags and editionsUuid given here.
 * Cover sizes, related items and other-format guids turn missing values into 0 or empty
 * collections, so callers never get null from them.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.feed.AudioInfo
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.booklibraryui.feed.AudioItems
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.DateSerializer
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.UuidSerializer
import java.net.URL
import java.util.Date
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One book, album or playlist as the composition feeds, the metadata endpoint and search give it,
 * and as it is cached on disk (`<guid>.json`). Keys are snake_case; a missing flag is false.
 */
@Serializable
data class BookMetadata(
    @Serializable(with = GuidSerializer::class)
    override val guid: Guid,
    @SerialName("kind")
    override val kindString: String? = null,
    override val title: String = "",
    val author: String? = null,
    val artist: String? = null,
    override val description: String? = null,
    @Serializable(with = OptionalUrlSerializer::class)
    @SerialName("cover_url")
    override val coverUrl: URL? = null,
    @SerialName("cover_width")
    private val _coverWidth: Int? = null,
    @SerialName("cover_height")
    private val _coverHeight: Int? = null,
    @Serializable(with = DateSerializer::class)
    @SerialName("publication_date")
    override val publicationDate: Date? = null,
    @Serializable(with = DateSerializer::class)
    @SerialName("audio_publication_date")
    override val audioPublicationDate: Date? = null,
    @SerialName("publisher_name")
    override val publisherName: String? = null,
    @SerialName("extra_metadata")
    override val extraMetadata: BookExtraMetadata? = null,
    @SerialName("audio_duration")
    override val audioDuration: Int? = null,
    @SerialName("related")
    val related: List<Related>? = null,
    @SerialName("text_external_ids")
    override val textExternalIds: List<ExternalId>? = null,
    @SerialName("audio_external_ids")
    override val audioExternalIds: List<ExternalId>? = null,
    @SerialName("audio")
    override val audio: AudioItems? = null,
    @SerialName("other_formats")
    val otherFormats: OtherFormats? = null,
    @Serializable(with = UuidSerializer::class)
    @SerialName("editions_uuid")
    val editionsUuid: UUID? = null,
    @SerialName("has_epub")
    override val hasEpub: Boolean = false,
    @SerialName("has_epub3")
    override val hasEpub3: Boolean = false,
    @SerialName("has_audio")
    override val hasAudio: Boolean = false,
    @SerialName("freely_available")
    override val isFreelyAvailable: Boolean = false,
) : SharedBookMetadata, AudioInfo {

    // Parsed again on each read; every kind-based property below goes through it.
    override val kind: MediaKind
        get() = MediaKind.fromString(kindString)

    // A missing cover size is reported as 0, never null.
    override val coverWidth: Int
        get() = _coverWidth ?: 0

    // Same rule as coverWidth: a null height reads as 0, which Metadata.hasCoverDimensions treats
    // as no known size.
    override val coverHeight: Int
        get() = _coverHeight ?: 0

    // Albums and playlists name their artist, books their author.
    override val authorOrArtist: String?
        get() = if (isMusic) artist ?: author else author ?: artist

    // Only the album and playlist kinds count as music; a podcast kind does not.
    override val isMusic: Boolean
        get() = kind == MediaKind.ALBUM || kind == MediaKind.PLAYLIST

    // Read from the extra metadata, not from the kind, so a null extraMetadata means not a
    // podcast.
    override val isPodcast: Boolean
        get() = extraMetadata?.isPodcast == true

    // All three must hold: e.g. hasAudio true on an ALBUM gives false, and so does a BOOK whose
    // extra metadata marks it as a podcast.
    override val hasAudiobook: Boolean
        get() = hasAudio && kind == MediaKind.BOOK && !isPodcast

    // An item with an e-paper edition carries the edition's id.
    override val hasEdition: Boolean
        get() = editionsUuid != null

    // At most one text type, the first in Metadata.textPriority, plus the audio type when
    // hasAudio; nulls are dropped, so an item with no formats gives an empty set.
    override val bookTypes: Collection<BookType>
        get() = setOfNotNull(textType, audioType)

    // A null related list is exposed as empty.
    override val allRelated: Collection<Related>
        get() = related.orEmpty()

    // False when otherFormats is null or its own flag is not true.
    val hasOtherFormats: Boolean
        get() = otherFormats?.hasOtherFormats == true

    // Empty when otherFormats is null.
    val otherFormatGuids: Collection<Guid>
        get() = otherFormats?.let {
            // Drops missing ids, this item's own guid and then duplicates; e.g. audiobook and epub
            // ids both equal to another guid G give G only once.
            listOfNotNull(it.audiobookId, it.epubId, it.epub3Id, it.epaperId).filter { guid -> guid != this.guid }.distinct()
        }.orEmpty()

    // The newer of the text and the audio publication dates.
    val latestPublicationDate: Date?
        get() = listOfNotNull(publicationDate, audioPublicationDate).maxOrNull()

    // The first match wins if guids repeat, and a missing audio block also gives null.
    override fun audioItem(guid: Guid): AudioItem? = audioItems?.firstOrNull { it.guid == guid }
}
