/*
 * Stores each playlist as a music-kind audiobook in the audiobook library, and opens, downloads
 * and reports on those audiobooks by playlist guid. Sync work is chained from the library's
 * loading-completed Single. The incoming playlists are then compared with the library: missing
 * ones are created from track metadata fetched over the network, and ones whose track list differs
 * are rewritten. Disk playlists absent from the incoming list are deleted, with all three batches
 * joined by Single.zip. Opening reuses a running player for the same guid; otherwise it asks an
 * optional BookOpening hook, seeded with network availability, before launching the player
 * activity.
 */
package fi.selbenix.booklibraryui.playlists

import android.content.Context
import android.content.Intent
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.Audiobook.DiskState
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.ItemMetadata
import fi.selbenix.booklibraryui.audiobooks.Kind
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.extensions.onWillOpenPlaylist
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.networking.NetworkStateProvider
import io.reactivex.Observable
import io.reactivex.Single

class PlaylistsAudiobooksGateway(
    private val audiobookLibrary: AudiobookLibrary,
    private val trackMetadataNetworking: TrackMetadataNetworking,
    private val coverInfoProvider: CoverInfoProvider,
    private val lastAccessedStore: LastAccessedStore,
    private val bookOpening: BookOpening?,
    private val networkStateProvider: NetworkStateProvider
) {

    /**
     * Gate that the sync operations and deletePlaylist chain from, so their library lookups run
     * only after the library reports loading complete.
     */
    private val audiobooksLoaded = audiobookLibrary.audiobookLoadingCompleted

    /**
     * No disk list is passed here, so the delete batch is always empty and only creates and edits
     * happen.
     */
    fun verifyLocalPlaylists(playlists: Map<Guid, PlaylistResponse>): Single<Unit> =
        audiobooksLoaded.flatMap {
            verifyPlaylists(playlists.values.toList())
        }.map { }

    fun verifyPlaylists(
        playlists: List<PlaylistResponse>,
        playlistsOnDisk: List<PlaylistResponse> = emptyList()
    ): Single<Unit> = audiobooksLoaded.flatMap {
        val playlistsToCreate = mutableListOf<PlaylistResponse>()
        val playlistsToEdit = mutableListOf<Pair<PlaylistResponse, Audiobook>>()

        // Playlists stored on disk that are no longer in the given list get deleted
        val serverPlaylistIds = playlists.map { it.guid }
        val diskPlaylistIds = playlistsOnDisk.map { it.guid }
        // Example: disk [A, B] and incoming [B, C] give [A] to delete; C is created later because
        // the library has no book for it.
        val playlistIdsToDelete = diskPlaylistIds.filter { it !in serverPlaylistIds }


        // Each playlist lands in at most one batch: create when the library has no book, edit when
        // the track guids differ, nothing when they match.
        playlists.forEach { playlist ->
            val audiobook = audiobookLibrary.audiobook(playlist.guid)
            if (audiobook == null) {
                playlistsToCreate += playlist
                return@forEach
            }

            val trackIdsInDb = audiobook.tracks.map { it.guid }
            // List equality is order- and duplicate-sensitive, so [t1, t2] against [t2, t1] also
            // triggers an edit.
            if (trackIdsInDb != playlist.tracks) {
                playlistsToEdit += playlist to audiobook
                return@forEach
            }
        }

        // The combined Single succeeds only when all three batches succeed; an error from any one
        // of them becomes the error of the whole sync.
        Single.zip(
            createPlaylists(playlistsToCreate),
            editPlaylists(playlistsToEdit),
            deletePlaylists(playlistIdsToDelete)
        ) { _, _, _ -> }
    }

    fun deletePlaylists(playlistIds: List<Guid>): Single<Unit> {
        return when {
            // The empty case returns Unit directly instead of zipping an empty list of sources.
            playlistIds.isNotEmpty() -> Single.zip(playlistIds.map(::deletePlaylist)) { }
            else -> Single.just(Unit)
        }
    }

    fun openPlaylist(
        context: Context,
        playlist: PlaylistResponse,
        play: Boolean,
        position: Position?
    ): Single<PlaylistOpeningPolicy> {
        val playlistId = playlist.guid
        // Both failure exits return before the last-access date is stamped.
        val audiobook = audiobookLibrary.audiobook(playlistId) ?: return Single.just(PlaylistOpeningPolicy.OpeningFailure)
        val intent = audiobook.intentForPlayerActivity(context, overridePosition = position, metadata = playlist) ?:
            return Single.just(PlaylistOpeningPolicy.OpeningFailure)

        // Stamped before any policy check, so the date is recorded even when opening is later
        // denied.
        lastAccessedStore.setLastAccessDate(listOf(playlistId))

        // Reusing a player for this guid skips the BookOpening policy check entirely; a player for
        // another book falls through to the policy path.
        existingPlayer(playlistId)?.apply {
            val isCurrentPlayer = guid == playlistId
            if (!isCurrentPlayer) return@apply

            // A requested position wins over the play flag; with no position, playback is toggled
            // on only when play is true and it is not already playing.
            if (position != null) {
                prepareForPlaybackAtPosition(position, true)
            }
            else if (!isPlaying && play) {
                togglePlay()
            }

            context.startActivity(intent)
            return Single.just(PlaylistOpeningPolicy.Success)

        }

        // On this path the position reaches the player only through the intent, and any policy
        // other than ALLOW is wrapped in PolicyFailure without starting the activity.
        return bookOpening(playlist)
            .map { policy ->
                when (policy) {
                    BookOpeningPolicy.ALLOW -> {
                        context.startActivity(intent)
                        PlaylistOpeningPolicy.Success
                    }
                    else -> PlaylistOpeningPolicy.PolicyFailure(policy)
                }
            }
    }

    /**
     * Returns null both when the playlist has no book and when the library reports no player for
     * it.
     */
    fun existingPlayer(playlistId: Guid): AudiobookPlayer? {
        val book = audiobookLibrary.audiobook(playlistId) ?: return null
        return when {
            audiobookLibrary.hasAudiobookPlayer(book) -> audiobookLibrary.audiobookPlayer(book)
            else -> null
        }
    }

    /**
     * Acts as a toggle: repeated calls on a partially downloaded book alternate between continuing
     * and stopping the download.
     */
    fun download(playlistId: Guid, streamTicket: String?): DownloadStartResult {
        val audiobook = audiobookLibrary.audiobook(playlistId) ?: return DownloadStartResult.AudiobookNotFoundError
        return when (audiobook.diskState) {
            DiskState.CREATED, DiskState.UNDOWNLOADED -> {
                audiobook.startDownload(streamTicket)
                DownloadStartResult.Started
            }
            DiskState.PARTIALLY_DOWNLOADED -> {
                // A null loadingState is read as "not currently loading", so the download is
                // resumed rather than stopped.
                if (audiobook.loadingState == null) {
                    audiobook.continueDownload(streamTicket)
                    DownloadStartResult.Started
                }
                else {
                    audiobook.stopLoading(false)
                    DownloadStartResult.Stopped
                }
            }
            DiskState.DOWNLOADED -> {
                DownloadStartResult.Downloaded
            }
        }
    }

    /**
     * Null when the library holds no book for this playlist.
     */
    fun downloadState(playlistId: Guid): PlaylistDownloadState? =
        audiobookLibrary.audiobook(playlistId)?.run {
            PlaylistDownloadState(diskState, loadingState)
        }

    fun audiobookEvents(playlistId: Guid): Observable<Audiobook.Event>? =
        audiobookLibrary.audiobook(playlistId)?.events

    fun deletePlaylist(playlistId: Guid): Single<Unit> =
        audiobooksLoaded.map {
            audiobookLibrary.deleteAudiobook(playlistId)
        }

    /**
     * Falls back to creation when no book exists; the final map discards the created Audiobook so
     * both branches yield Unit.
     */
    fun editPlaylist(playlist: PlaylistResponse): Single<Unit> = audiobooksLoaded.flatMap {
        val existingBook = audiobookLibrary.audiobook(playlist.guid)
        if (existingBook != null) {
            editPlaylist(playlist, existingBook)
        }
        else {
            createPlaylist(playlist)
        }
    }.map { }

    fun createPlaylist(playlist: PlaylistResponse): Single<Audiobook> =
        audiobooksLoaded.map {
            // Metadata is fetched once per distinct track id, so a playlist [a, b, a] requests [a,
            // b] yet still gets three entries later.
            playlist.tracks.distinct()
        }
        .flatMap { trackMetadataNetworking.trackMetadata(it) }
        .map { tracks ->
            val trackMetadata = playlistItemMetadataFromAudioItems(playlist, tracks)
            val createdBook = audiobookLibrary.createAudiobook(playlist.guid)

            // A null book or a false return from createMetadata becomes an error of the returned
            // Single, which through zip also fails verifyPlaylists.
            if (createdBook == null ||
                    !createdBook.createMetadata(
                        metadata = trackMetadata,
                        version = playlist.revision,
                        title = playlist.title,
                        author = playlist.authorOrArtist ?: "",
                        coverUrl = coverInfoProvider.coverInfoForMetadata(playlist).url,
                        kind = Kind.MUSIC
                    )) {
                throw Exception("Could not create audiobook for playlist")
            }

            createdBook
        }

    private fun createPlaylists(playlists: List<PlaylistResponse>): Single<Unit> =
        audiobooksLoaded.flatMap {
            if (playlists.isNotEmpty()) {
                Single.zip(playlists.map { createPlaylist(it) }) { }
            }
            else {
                Single.just(Unit)
            }
        }

    private fun editPlaylists(playlists: List<Pair<PlaylistResponse, Audiobook>>): Single<Unit> =
        audiobooksLoaded.flatMap {
            if (playlists.isNotEmpty()) {
                Single.zip(playlists.map { editPlaylist(it.first, it.second) }) { }
            }
            else {
                Single.just(Unit)
            }
        }

    /**
     * Builds one entry per playlist track in playlist order by matching guids in the fetched list;
     * first throws NoSuchElementException when a guid is missing, and the !! throws when
     * audioAsset is null, either one failing the caller's Single.
     */
    private fun playlistItemMetadataFromAudioItems(
        playlist: PlaylistResponse,
        tracks: List<AudioItem>
    ): List<ItemMetadata> =
        playlist.tracks
            .map { trackId ->
                val track = tracks.first { it.guid == trackId }
                ItemMetadata(
                    title = track.title,
                    artist = track.artist,
                    guid = track.guid,
                    coverImageUrl = coverInfoProvider.coverInfoForTrack(trackId).url,
                    audioAsset = track.audioAsset!!
                )
            }

    /**
     * Overload for a book already looked up by the caller; the playlist itself is also handed to
     * updateMetadata as the last argument.
     */
    private fun editPlaylist(
        playlist: PlaylistResponse,
        audiobook: Audiobook
    ) : Single<Unit> = audiobooksLoaded
        .map {
            playlist.tracks.distinct()
        }
        .flatMap { trackMetadataNetworking.trackMetadata(it) }
        .map { audioitems ->
            val metadata = playlistItemMetadataFromAudioItems(playlist, audioitems)

            if (!audiobook.updateMetadata(
                    metadata,
                    playlist.revision,
                    playlist.title,
                    playlist.authorOrArtist ?: "",
                    coverInfoProvider.coverInfoForMetadata(playlist).url,
                    Kind.MUSIC,
                    playlist
                )
            ) {
                // A false result from updateMetadata is turned into an error so a failed edit
                // fails the batch.
                throw Exception("Could not update audiobook for playlist")
            }
        }.map { }

    private fun bookOpening(playlist: PlaylistResponse): Single<BookOpeningPolicy> {

        // ALLOW when the device reports an internet connection, otherwise a denial with
        // NETWORK_ERROR.
        val initialPolicy = when {
            networkStateProvider.isInternetConnectionAvailable() -> BookOpeningPolicy.ALLOW
            else -> BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NETWORK_ERROR)
        }

        // The hook may override the initial policy; with no hook the result is always ALLOW, so
        // the network check has no effect.
        return bookOpening?.onWillOpenPlaylist(playlist, initialPolicy) ?: Single.just(BookOpeningPolicy.ALLOW)
    }
}
