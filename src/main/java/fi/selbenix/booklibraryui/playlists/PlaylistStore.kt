/*
 * Keeps an in-memory map of playlists keyed by Guid and keeps it in step with a server, a disk
 * store and an audiobook gateway. Create, edit, delete and refresh all wait on
 * localPlaylistsLoaded, which load() sets to true once its disk read finishes, whether the read
 * succeeded or failed. Each of them then calls the server, the gateway and the disk in that order,
 * and updates the map and emits on didUpdate only after all three succeed. An edit rejected with
 * HTTP 400 forces a full refresh and is tried once more, or turns into a create if the playlist is
 * gone.
 */
package fi.selbenix.booklibraryui.playlists

import android.content.Context
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject
import java.net.URL

class PlaylistStore(
    private val networking: PlaylistsNetworking,
    private val diskStore: PlaylistsDiskStore,
    private val audiobooksGateway: PlaylistsAudiobooksGateway,
) {
    /**
     * Emits after clear, create, edit, delete and a successful refresh; load() replaces the map
     * without emitting.
     */
    val didUpdate: Observable<Unit>
        get() = didUpdateSubject

    private val didUpdateSubject: PublishSubject<Unit> = PublishSubject.create()

    // null - not done loading
    // true - loaded local playlists
    private val localPlaylistsLoaded = ProviderSingleWrapper<Boolean>()

    /**
     * Replaced as a whole by load, refresh and clear, while create, edit and delete change single
     * entries.
     */
    private var playlists: MutableMap<Guid, PlaylistResponse> = mutableMapOf()

    private val disposeBag = CompositeDisposable()

    fun allPlaylists(): List<PlaylistResponse> {
        // Copies the values, so later changes to the map do not alter a list that was already
        // returned.
        return playlists.values.toList()
    }

    fun audiobookEvents(playlistId: Guid): Observable<Audiobook.Event>? {
        return audiobooksGateway.audiobookEvents(playlistId)
    }

    fun clear() {
        // Reads the keys before the map is reset below; this subscription is not added to
        // disposeBag, so the clear() a few lines down does not cancel it.
        audiobooksGateway.deletePlaylists(playlists.keys.toList())
            .subscribeBy(onSuccess = { Log.debug { "Playlist audiobooks deleted" } })
        playlists = mutableMapOf()
        // Disposes in-flight create, edit, delete and refresh chains, so their callers get neither
        // success nor error from them.
        disposeBag.clear()
        diskStore.clear()
        networking.clearEtag()
        didUpdateSubject.onNext(Unit)
    }

    fun createPlaylist(playlist: PlaylistEdit): Single<PlaylistResponse> {
        // If any step fails, the map is left untouched, although earlier steps such as the server
        // create may already have taken effect.
        return Single.create { singleEmitter ->
            localPlaylistsLoaded.single
                .flatMap { networking.createPlaylist(playlist) }
                .flatMap { playlistResponse ->
                    audiobooksGateway.createPlaylist(playlistResponse).map { playlistResponse }
                }
                .flatMap { diskStore.save(it) }
                .map { playlistResponse ->
                    playlists[playlistResponse.guid] = playlistResponse
                    // Runs only after the disk save succeeds, so observers never see a playlist
                    // that has not been stored.
                    didUpdateSubject.onNext(Unit)
                    playlistResponse
                }
                .subscribeBy({ singleEmitter.onError(it) }, { singleEmitter.onSuccess(it) })
                .let { disposeBag.add(it) }
        }
    }

    fun deletePlaylist(playlistId: Guid): Single<Unit> {
        // The map entry is removed only after the server, the gateway and the disk have all
        // deleted the playlist.
        return Single.create { singleEmitter ->
            localPlaylistsLoaded.single.flatMap { networking.deletePlaylist(playlistId) }
                .flatMap { audiobooksGateway.deletePlaylist(playlistId) }
                .flatMap { diskStore.delete(playlistId) }
                .map { playlists.remove(playlistId); Unit }
                .map { didUpdateSubject.onNext(Unit) }
                .subscribeBy({ singleEmitter.onError(it) }, { singleEmitter.onSuccess(it) })
                .let { disposeBag.add(it) }
        }
    }

    fun download(
        playlistId: Guid,
        sourceUrl: String?,
    ): DownloadStartResult {
        return audiobooksGateway.download(playlistId, sourceUrl)
    }

    fun downloadState(playlistId: Guid): PlaylistDownloadState? {
        return audiobooksGateway.downloadState(playlistId)
    }

    fun editPlaylist(
        playlistId: Guid,
        playlist: PlaylistEdit,
    ): Single<PlaylistResponse> {
        return Single.create { singleEmitter ->
            localPlaylistsLoaded.single
                .flatMap { editPlaylistWithRetry(playlistId, playlist) }
                .flatMap { playlistResponse ->
                    audiobooksGateway.editPlaylist(playlistResponse).map { playlistResponse }
                }
                .flatMap { diskStore.save(it) }
                .map { playlistResponse ->
                    playlists[playlistResponse.guid] = playlistResponse
                    didUpdateSubject.onNext(Unit)
                    playlistResponse
                }
                .subscribeBy({ singleEmitter.onError(it) }, { singleEmitter.onSuccess(it) })
                .let { disposeBag.add(it) }
        }
    }

    fun existingPlayer(playlistId: Guid): AudiobookPlayer? {
        return audiobooksGateway.existingPlayer(playlistId)
    }

    fun load() {
        // On a read or verify error the map is kept as it was, which is empty on first use, but
        // doFinally still marks loading done so queued operations can go ahead.
        diskStore.read()
            .flatMap { playlistResponses ->
                audiobooksGateway.verifyLocalPlaylists(playlistResponses)
                    .map { playlistResponses }
            }
            .doFinally { localPlaylistsLoaded.set(true) }
            .subscribeBy(onError = { Log.warn(it) }, onSuccess = { playlists = it.toMutableMap() })
    }

    fun openPlaylist(
        context: Context,
        playlistId: Guid,
        play: Boolean,
        existingPosition: Position? = null,
    ): Single<PlaylistOpeningPolicy> {
        // An id missing from the map fails at once without calling the gateway.
        val playlist = playlist(playlistId) ?: run {
            return Single.just(PlaylistOpeningPolicy.OpeningFailure)
        }
        return audiobooksGateway.openPlaylist(
            context = context,
            playlist = playlist,
            play = play,
            position = existingPosition,
        )
    }

    fun playlist(guid: Guid): PlaylistResponse? {
        return playlists[guid]
    }

    fun refresh(forceFullRefresh: Boolean = false): Single<Unit> {
        // The chain below starts right away, not on subscription, and the SingleSubject keeps the
        // result for anyone who subscribes later.
        val single = SingleSubject.create<Unit>()

        localPlaylistsLoaded.single
            .flatMap { networking.allPlaylists(forceFullRefresh) }
            .flatMap { playlistsResponseOptional ->
                playlistsResponseOptional.value?.let {
                    audiobooksGateway.verifyPlaylists(it.playlists, playlists.values.toList())
                        .map { playlistsResponseOptional }
                } ?: Single.just(playlistsResponseOptional)
            }
            .flatMap { playlistsResponseOptional ->
                playlistsResponseOptional.value?.let { diskStore.save(it) }
                    ?: Single.just<Map<Guid, PlaylistResponse>>(playlists)
            }
            .flatMap { latestPlaylists ->
                // Delete the locally stored playlists that are no longer on the server
                val removed = playlists.keys - latestPlaylists.keys
                // Example: the map holds A, B and C and the server returns A and C, so B is
                // deleted from disk; zip waits for every delete, and any single failure fails the
                // whole refresh.
                if (removed.isNotEmpty()) {
                    val removingSingles: MutableList<Single<Boolean>> = ArrayList()
                    for (playlistId in removed) {
                        removingSingles.add(diskStore.delete(playlistId))
                    }
                    Single.zip(removingSingles) { latestPlaylists }
                } else {
                    Single.just(latestPlaylists)
                }
            }
            .subscribeBy(
                onError = {
                    Log.error(it)
                    single.onError(it)
                },
                onSuccess = {
                    playlists = it.toMutableMap()
                    didUpdateSubject.onNext(Unit)
                    single.onSuccess(Unit)
                },
            )
            .let { disposeBag.add(it) }

        return single
    }

    fun updatePrefixUrl(prefixUrl: URL) {
        networking.updatePrefixUrl(prefixUrl)
    }

    /**
     * shouldRefresh allows the refresh-and-retry only once, because the recursive call passes
     * false.
     */
    private fun editPlaylistWithRetry(
        playlistId: Guid,
        playlist: PlaylistEdit,
        shouldRefresh: Boolean = true,
    ): Single<PlaylistResponse> {
        return Single.create { singleEmitter ->
            networking.editPlaylist(playlistId, playlist).subscribeBy(
                onError = { throwable ->
                    run {
                        val editConflict =
                            ((throwable is TokenProviderDownload.UnknownException) && throwable.httpStatusCode == 400)
                        if (shouldRefresh && editConflict) {
                            // We are going to put the playlist anyway; refresh to obtain missing playlists and their new revisions, and try again.
                            refresh(forceFullRefresh = true)
                                .subscribeBy(
                                    onError = { singleEmitter.tryOnError(it) },
                                    onSuccess = {
                                        run {
                                            // If the playlist survived the refresh, the edit is
                                            // sent again with its refreshed revision as
                                            // previousRevision; a second 400 then reaches the
                                            // caller.
                                            playlists[playlistId]?.let { existingPlaylist ->
                                                run {
                                                    editPlaylistWithRetry(playlistId, playlist.copy(previousRevision = existingPlaylist.revision), false).subscribeBy(
                                                        onError = { singleEmitter.onError(it) },
                                                        onSuccess = { singleEmitter.onSuccess(it) },
                                                    )
                                                }
                                            } ?: run {
                                                // The playlist is no longer on the server, so the
                                                // full create path runs, including the gateway, disk
                                                // and map updates; the edit chain then also saves
                                                // the returned response.
                                                createPlaylist(playlist).subscribeBy(
                                                    onError = { singleEmitter.onError(it) },
                                                    onSuccess = { singleEmitter.onSuccess(it) },
                                                )
                                            }
                                        }
                                    },
                                )
                        } else {
                            // Used both for errors that are not conflicts and for a conflict on
                            // the retry, where shouldRefresh is false.
                            singleEmitter.onErrorIfNotDisposed(throwable)
                        }
                    }
                },
                onSuccess = { singleEmitter.onSuccess(it) },
            )
        }
    }
}
