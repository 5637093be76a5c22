/*
 * Flattens a deserialized search response into one list of metadata: the books, albums, playlists
 * and podcast episodes maps are combined by Guid, picked in the response's order, then passed to
 * mergeMetadataToList with the full map. The list is built on first read and cached.
 */
package fi.selbenix.booklibraryui.search

import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.common.Guid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchResultsResponse(
    private val data: Results?,
) {
    /**
     * Stays null while data is null, so an empty list is returned each time without caching.
     */
    private var _results: List<Metadata>? = null

    @Serializable
    data class Results(
        val books: Map<Guid, BookMetadata>,
        val albums: Map<Guid, BookMetadata>,
        val playlists: Map<Guid, BookMetadata>,
        @SerialName("podcast_episodes") val podcastEpisodes: Map<Guid, PodcastEpisode>,
        val order: List<Guid>,
    )

    /**
     * @return All search results merged into a list
     */
    val results: List<Metadata>
        get() {
            if (_results != null) {
                return _results!!
            }

            data ?: return listOf()

            /**
             * On a duplicate Guid, the later map wins; podcast episodes override playlists, albums
             * and books.
             */
            val metadata: Map<Guid, Metadata> =
                data.books + data.albums + data.playlists + data.podcastEpisodes

            /**
             * Guids in order that match no entry are dropped by mapNotNull.
             */
            val newResults =
                mergeMetadataToList(
                    data.order.mapNotNull { guid -> metadata[guid] },
                    metadata
                )
            _results = newResults
            return newResults
        }
}
