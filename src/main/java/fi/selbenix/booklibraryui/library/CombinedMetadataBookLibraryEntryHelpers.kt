/*
 * Resolves any Metadata, whether a single-format book or a CombinedBookMetadata pairing an
 * audiobook with a text book, to the guids, library entries, rating, publication date and
 * per-format metadata of its underlying formats. A combined book fans out to the guids of
 * audiobookMetadata and textMetadata, while any other metadata stands for its own guid.
 * existingLibraryEntries and libraryEntries build guid-keyed entry maps, and the per-format entry
 * getters look up the matching guid in such a map. The argument-form functions at the end only
 * forward to the receiver forms.
 */
package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.ratings.Rating
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Guid
import java.util.Date

fun Metadata.guids(): Collection<Guid> {
    return when (this) {
        is CombinedBookMetadata -> this.guids
        else -> listOf(this.guid)
    }
}

/**
 * Duplicates are kept: if two metadatas share a guid, it appears twice, in input order.
 */
fun allGuids(metadatas: Collection<Metadata>): List<Guid> {
    val result = mutableListOf<Guid>()
    for (metadata in metadatas) {
        result.addAll(metadata.guids())
    }
    return result
}

/**
 * @returns The audio guid (for [CombinedBookMetadata]) or the [BookMetadata] guid (for [BookMetadata]).
 */
val Metadata.audioGuid: Guid
    get() = when (this) {
        is CombinedBookMetadata -> this.audiobookMetadata.guid
        else -> this.guid
    }

/**
 * @returns The text guid (for [CombinedBookMetadata]) or the [BookMetadata] guid (for [BookMetadata]).
 */
val Metadata.textGuid: Guid
    get() = when (this) {
        is CombinedBookMetadata -> this.textMetadata.guid
        else -> this.guid
    }

/**
 * A guid missing from the map counts as not downloaded, so a combined book is true if either
 * format's entry reports a full download.
 */
fun Metadata.isAnythingFullyDownloaded(bookLibraryEntries: Map<Guid, BookLibraryEntry>): Boolean {
    return when (this) {
        is CombinedBookMetadata -> {
            val isAudioObtained = bookLibraryEntries[audiobookMetadata.guid]?.isAnythingFullyDownloaded ?: false
            val isTextObtained = bookLibraryEntries[textMetadata.guid]?.isAnythingFullyDownloaded ?: false
            isAudioObtained || isTextObtained
        }
        else -> bookLibraryEntries[guid]?.isAnythingFullyDownloaded ?: false
    }
}

/**
 * Only reads entries through book() and never creates them, so a format with no entry is left out
 * and the map may hold zero, one or two entries.
 */
fun existingLibraryEntries(library: BookLibrary?, metadata: Metadata): Map<Guid, BookLibraryEntry> {
    return if (library != null) {
        when (metadata) {
            is CombinedBookMetadata -> {
                buildMap {
                    library.book(metadata.audiobookMetadata.guid)?.let { put(it.guid, it) }
                    library.book(metadata.textMetadata.guid)?.let { put(it.guid, it) }
                }
            }
            else ->
                library.book(metadata.guid)?.let { mapOf(it.guid to it) }
        } ?: emptyMap()
    } else {
        emptyMap()
    }
}

/**
 * Unlike existingLibraryEntries, this calls getOrCreateLibraryEntry. With a non-null library, a
 * combined book therefore gets a key for both of its guids, even for formats not yet in the
 * library.
 */
fun libraryEntries(library: BookLibrary?, metadata: Metadata): Map<Guid, BookLibraryEntry> {
    return library?.let {
        when (metadata) {
            is CombinedBookMetadata -> buildMap {
                put(metadata.audiobookMetadata.guid, it.getOrCreateLibraryEntry(metadata.audiobookMetadata))
                put(metadata.textMetadata.guid, it.getOrCreateLibraryEntry(metadata.textMetadata))
            }
            else -> mapOf(metadata.guid to it.getOrCreateLibraryEntry(metadata))
        }
    } ?: emptyMap()
}

/**
 * Each guid expands to its metadata and, for a BookMetadata, the metadata of its otherFormatGuids.
 * Guids the source cannot resolve are dropped.
 */
fun metadataWithOtherFormats(guids: Collection<Guid>, source: (Guid) -> Metadata?): List<Metadata> {
    val formats = guids
        .flatMap { guid ->
            when (val metadata = source(guid)) {
                is BookMetadata -> listOf(metadata) + metadata.otherFormatGuids.mapNotNull { source(it) }
                else -> listOfNotNull(metadata)
            }
        }
    // Keeps the first occurrence of each guid. For example, with guids [A, B] where A and B list
    // each other as other formats, the expansion is A, B, B, A and the result is A, B.
    val alreadySeen = mutableSetOf<Guid>()
    return formats.filter { alreadySeen.add(it.guid) }
}

/**
 * Returns the rating of the first guid, in the order guids() yields them, that has one, or null if
 * none has.
 */
fun RatingsProvider.rating(metadata: Metadata): Rating? {
    for (guid in metadata.guids()) {
        rating(guid)?.let {
            return it
        }
    }
    return null
}

/**
 * For combined metadata, the text entry is returned only when the text metadata has this format.
 * Non-combined metadata returns its own entry without checking the format, and the Epub and Epub3
 * getters below follow the same pattern.
 */
fun Metadata.editionLibraryEntry(libraryEntries: Map<Guid, BookLibraryEntry>): BookLibraryEntry? =
    when (this) {
        is CombinedBookMetadata -> if (this.textMetadata.hasEdition)
            libraryEntries[this.textMetadata.guid] else null
        else -> libraryEntries[guid]
    }

fun Metadata.epubLibraryEntry(libraryEntries: Map<Guid, BookLibraryEntry>): BookLibraryEntry? =
    when (this) {
        is CombinedBookMetadata -> if (this.textMetadata.hasEpub)
            libraryEntries[this.textMetadata.guid] else null
        else -> libraryEntries[guid]
    }

fun Metadata.epub3LibraryEntry(libraryEntries: Map<Guid, BookLibraryEntry>): BookLibraryEntry? =
    when (this) {
        is CombinedBookMetadata -> if (this.textMetadata.hasEpub3)
            libraryEntries[this.textMetadata.guid] else null
        else -> libraryEntries[guid]
    }

fun Metadata.textLibraryEntry(libraryEntries: Map<Guid, BookLibraryEntry>): BookLibraryEntry? =
    when (this) {
        is CombinedBookMetadata -> libraryEntries[this.textMetadata.guid]
        else -> libraryEntries[guid]
    }

fun Metadata.audioLibraryEntry(libraryEntries: Map<Guid, BookLibraryEntry>): BookLibraryEntry? =
    when (this) {
        is CombinedBookMetadata -> libraryEntries[this.audiobookMetadata.guid]
        else -> libraryEntries[guid]
    }

/**
 * Returns non-null if the book is not yet published.
 */
fun Metadata.upcomingPublicationDate(): Date? {
    // Only SharedBookMetadata carries publication dates, so anything else yields null.
    val bookMetadata = this as? SharedBookMetadata ?: return null
    val now = System.currentTimeMillis()
    return listOf(bookMetadata.publicationDate, bookMetadata.audioPublicationDate)
        .mapNotNull { it?.time }
        .takeIf {
            // Null unless at least one date is set and every set date is in the future. If the
            // text date is next month and the audio date is next week, the audio date is returned
            // as the earliest. If either date has already passed, the result is null.
            it.isNotEmpty() && it.all { timestamp -> timestamp > now }
        }
        ?.min()
        ?.let(::Date)
}

/**
 * Non-combined metadata is returned for any type. For combined metadata, the Epub, Edition and
 * Epub3 branches must precede the generic Text branch, because when takes the first matching
 * is-check. Any other Text type throws.
 */
fun Metadata.metadataForType(type: BookType): Metadata? {
    return when (this) {
        is CombinedBookMetadata -> when (type) {
            is BookType.Text.Epub ->
                this.textMetadata.takeIf { this.hasEpub }
            is BookType.Text.Edition ->
                this.textMetadata.takeIf { this.hasEdition }
            is BookType.Text.Epub3 ->
                this.textMetadata.takeIf { this.hasEpub3 }
            is BookType.Text ->
                throw IllegalArgumentException("No metadata for generic text type")
            is BookType.Audio ->
                this.audiobookMetadata
        }
        else -> this
    }
}

/**
 * Returns false when there is no store or no guids. Otherwise it returns true as soon as one guid
 * is marked completed.
 */
fun isAnyCompleted(store: ReadBooksListStore?, guids: Collection<Guid>): Boolean {
    if (store == null) return false
    if (guids.isEmpty()) return false
    return guids.any { guid -> store.isCompleted(guid) }
}

// Argument forms of the receiver helpers above and the receiver form of allGuids, as the
// controllers and analytics call them (LibraryFilterController, BookLoadingController,
// BookEventLogger, BookListAdapter); each hands over to the function of the same name.

@JvmName("guidsOf")
fun guids(metadata: Metadata): Collection<Guid> = metadata.guids()

/**
 * The JvmName annotations are needed because each argument form compiles to the same static JVM
 * signature as its receiver form, which would otherwise clash.
 */
@JvmName("allGuidsOf")
fun Collection<Metadata>.allGuids(): List<Guid> = allGuids(metadatas = this)

@JvmName("isAnythingFullyDownloadedOf")
fun isAnythingFullyDownloaded(metadata: Metadata, bookLibraryEntries: Map<Guid, BookLibraryEntry>): Boolean =
    metadata.isAnythingFullyDownloaded(bookLibraryEntries)

@JvmName("upcomingPublicationDateOf")
fun upcomingPublicationDate(metadata: Metadata): Date? = metadata.upcomingPublicationDate()

@JvmName("metadataForTypeOf")
fun metadataForType(metadata: Metadata, type: BookType): Metadata? = metadata.metadataForType(type)
