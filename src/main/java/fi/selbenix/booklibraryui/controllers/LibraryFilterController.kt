/*
 * Builds, for each requested filter, the list of library items (book metadata, podcast episodes,
 * playlists) that match it. apply loads metadata for the reading list's GUIDs plus every playlist,
 * orders it, builds library entries, merges the metadata, then runs applyFilter once per filter.
 * The per-filter Singles are zipped back into filter–result pairs in the requested order. Most
 * filters are plain predicates over the merged list. CURRENTLY_READING waits for a bookPositions
 * callback, and DOWNLOADED issues a second metadata load when shouldGiveAllDownloadedBooks is set.
 */
package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.BookProgress
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.fragments.details.isBookTypeAvailable
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.allGuids
import fi.selbenix.booklibraryui.library.audioGuid
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.library.isAnyCompleted
import fi.selbenix.booklibraryui.library.isAnythingFullyDownloaded
import fi.selbenix.booklibraryui.library.textGuid
import fi.selbenix.booklibraryui.library.upcomingPublicationDate
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.unsafeCast
import io.reactivex.Single

class LibraryFilterController(
    private val readingListController: ReadingListController,
    val lastAccessedStore: LastAccessedStore,
    private val readBooksListStore: ReadBooksListStore?,
    private val shouldGiveAllDownloadedBooks: Boolean,
    private val appContentProvider: AppContentProvider,
    private val bookPositions: BookPositions,
) {
    fun apply(filters: List<Filter>, bookLibrary: BookLibrary, playlistStore: PlaylistStore?): Single<List<Pair<Filter, List<Metadata>>>> {
        // A null reading list becomes an empty GUID list, so the chain still runs and playlists
        // are still returned.
        return Single.just(readingListController.guids ?: emptyList())
            .flatMap { appContentProvider.itemMetadata(it) }
            .map {
                (it + (playlistStore?.allPlaylists() ?: emptyList()))
                    .sortedBy { metadata -> metadata.title }
                    .sortedByDescending { metadata -> lastAccessedStore.lastAccessDate(metadata.guid) ?: (metadata as? PlaylistResponse)?.changedAt }
            }
            .flatMap {
                // Only books and podcast episodes get library entries; mapNotNull drops any for
                // which getOrCreateLibraryEntry returns null.
                val bookLibraryEntries = it
                    .filter { metadata -> metadata is BookMetadata || metadata is PodcastEpisode }
                        .mapNotNull { bookMetadata -> bookLibrary.getOrCreateLibraryEntry(bookMetadata) }
                // With duplicate GUIDs, associateBy keeps the last entry.
                val bookLibraryEntriesMapByGuid = bookLibraryEntries.associateBy { bookLibraryEntry -> bookLibraryEntry.guid }
                val mergedList = mergeMetadataToList(it)
                // Every filter works on the merged list rather than the raw sorted metadata.
                val entries: List<Single<List<Metadata>>> = filters.map { filter ->
                    applyFilter(filter, mergedList, bookLibraryEntriesMapByGuid, bookLibrary, playlistStore)
                }
                // zip emits values in source order, so index i lines up with filters[i]. An error
                // in any one filter fails the whole result.
                Single.zip(entries) { anyItems ->
                    anyItems.mapIndexed { i, items ->
                        filters[i] to items.unsafeCast<List<Metadata>>()
                    }
                }
            }
    }

    private fun applyFilter(filter: Filter, mergedList: List<Metadata>, bookLibraryEntriesMapByGuid: Map<Guid, BookLibraryEntry>, bookLibrary: BookLibrary, playlistStore: PlaylistStore?): Single<List<Metadata>> {
        return when (filter) {
            Filter.ALL -> Single.just(mergedList)
            Filter.AUDIOBOOKS -> Single.just(mergedList.filter {
                // An item must both report hasAudiobook and pass the audio availability check.
                it.hasAudiobook && isBookTypeAvailable(BookType.Audio, it)
            })
            Filter.EBOOKS -> Single.just(mergedList.filter {
                isBookTypeAvailable(BookType.Text, it)
            })
            Filter.CURRENTLY_READING -> currentlyReadingBooks(mergedList)
            Filter.COMPLETED -> Single.just(mergedList.filter {
                // readBooksListStore may be null here and is passed through unchanged.
                isAnyCompleted(readBooksListStore, it.guids())
            })
            Filter.DOWNLOADED -> {
                if (shouldGiveAllDownloadedBooks) {
                    val downloadedEpubs = bookLibrary.downloadedEpubs.toSet()
                    val downloadedAudiobooks = bookLibrary.downloadedAudiobooks.toSet()
                    val downloadedPlaylists =
                        playlistStore?.allPlaylists()?.map { it.guid } ?: emptyList()

                    // Playlist GUIDs are excluded from the downloaded items.
                    val downloadedItems =
                        (downloadedEpubs + downloadedAudiobooks - downloadedPlaylists)
                            .toList()

                    Single.just(downloadedItems)
                        .flatMap {
                            // This reloads metadata for the downloaded GUIDs only, so the result
                            // ignores the reading list and the last-access ordering used
                            // elsewhere.
                            appContentProvider.itemMetadata(it)
                        }
                        .map {
                            mergeMetadataToList(it)
                        }
                } else {
                    Single.just(
                        mergedList.filter {
                            when {
                                it is SharedBookMetadata || it is PodcastEpisode -> {
                                    isAnythingFullyDownloaded(it, bookLibraryEntriesMapByGuid)
                                }

                                it is PlaylistResponse -> {
                                    val isEntirePlaylistDownloaded =
                                        playlistStore?.downloadState(it.guid)?.diskState == Audiobook.DiskState.DOWNLOADED

                                    isEntirePlaylistDownloaded
                                }

                                else -> false
                            }
                        }
                    )
                }
            }
            Filter.MUSIC -> Single.just(mergedList.filter { it.kind == MediaKind.ALBUM })
            Filter.PLAYLISTS -> Single.just(mergedList.filter { it.kind == MediaKind.PLAYLIST })
            Filter.PODCASTS -> Single.just(
                mergedList.filter { it.isPodcast })
            Filter.UPCOMING -> Single.just(mergedList.filter {
                upcomingPublicationDate(it) != null
            })
        }
    }

    private fun currentlyReadingBooks(books: List<Metadata>): Single<List<Metadata>> {
        // Without a read-books store, the filter yields an empty list and positions are never
        // queried.
        return readBooksListStore?.let {
            Single.create { emitter ->
                bookPositions.positions(books.allGuids()) { epubPositions, audiobookPositions, epub3Positions ->
                    val currentlyReadingBooks = books.filter { book ->
                        val epubPosition = epubPositions[book.textGuid]
                        val audiobookPosition = audiobookPositions[book.audioGuid]
                        // EPUB and EPUB3 positions are both looked up by the text GUID; audio
                        // positions use the audio GUID.
                        val epub3Position = epub3Positions[book.textGuid]
                        val isCompleted = isAnyCompleted(it, book.guids())
                        val combinedProgress =
                            BookProgress.combinedProgress(epubPosition, audiobookPosition, epub3Position, isCompleted)
                        // Completion status feeds both the combined progress and the final check,
                        // so completed books can be treated differently from those merely at high
                        // progress.
                        BookProgress.isCurrentlyReading(combinedProgress, isCompleted)
                    }
                    // The Single emits only from inside this callback. If bookPositions never
                    // calls back, the zipped result in apply never completes.
                    emitter.onSuccessIfNotDisposed(currentlyReadingBooks)
                }
            }
        } ?: Single.just(emptyList())
    }
}
