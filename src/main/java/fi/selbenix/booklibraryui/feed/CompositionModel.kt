/*
 * Holds a deserialized feed of book lists, compositions, books and podcast data, and answers
 * lookups by Guid or list id over one combined map of books and podcast episodes. That map and the
 * album-track index start empty and are filled only by updateExtraProperties, so lookups find
 * nothing until it has run after deserialization. Every lookup result passes through
 * mergeMetadataToList with the combined map.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.common.Guid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class CompositionModel(
    @SerialName("book_lists") val bookLists: List<BookList>,
    val compositions: List<CompositionDescription>,
    private val books: Map<Guid, BookMetadata>,
    @SerialName("podcast_series") val podcasts: Map<Guid, Podcast>,
    @SerialName("podcast_episodes") private val podcastEpisodes: Map<Guid, PodcastEpisode>
) {

    // Derived from books and podcastEpisodes by updateExtraProperties()
    private var allItems: Map<Guid, Metadata> = emptyMap()

    /**
     * Maps each audio item's guid to its track and the guid of the book that holds it, and is set
     * only by updateExtraProperties.
     */
    public var albumTracks: Map<Guid, AlbumTrack> = emptyMap()
        private set

    /**
     * Throws NoSuchElementException when compositions is empty.
     */
    public val composition: CompositionDescription get() = this.compositions.first()

    // Looks the list up by name first, then by display name
    private fun bookList(bookListId: String?): BookList? {
        if (bookListId == null) return null
        return this.bookLists.firstOrNull { it.name == bookListId }
            ?: this.bookLists.firstOrNull { it.displayName == bookListId }
    }

    private fun tracksFromAlbums(books: Collection<BookMetadata>): Map<Guid, AlbumTrack> {
        val result = mutableMapOf<Guid, AlbumTrack>()
        books.forEach {
            val audioItems = it.audioItems ?: return@forEach
            audioItems.forEach { audioItem ->
                val trackGuid = audioItem.guid ?: return@forEach

                // Albums always override standalone tracks
                if (result[trackGuid] == null || it.kind == MediaKind.ALBUM) {
                    result[trackGuid] = AlbumTrack(
                        audioItem,
                        it.guid
                    )
                }
            }
        }
        return result
    }

    /**
     * Returns null for an unknown guid, and also returns null if merging the single item yields an
     * empty list.
     */
    public fun book(guid: Guid): Metadata? =
        allItems[guid]?.let { listOf(it).mergeMetadataToList(allItems).firstOrNull() }

    /**
     * Returns null when the id is null, matches no list, or the list has no books, while guids
     * missing from allItems are dropped silently.
     */
    public fun bookListBooks(bookListId: String?): List<Metadata>? {
        val bookList = bookList(bookListId) ?: return null
        val guids = bookList.books ?: return null
        return guids
            .mapNotNull { allItems[it] }
            .mergeMetadataToList(allItems)
    }

    public fun books(guids: Collection<Guid>): List<Metadata> {
        return guids
            .mapNotNull { allItems[it] }
            .mergeMetadataToList(allItems)
    }

    fun updateExtraProperties() {
        // For a key present in both maps, the podcast episode wins because plus keeps the
        // right-hand value.
        allItems = books + podcastEpisodes
        albumTracks = tracksFromAlbums(books.values)
    }
}
