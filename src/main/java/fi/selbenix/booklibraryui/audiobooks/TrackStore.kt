/*
 * Keeps in-memory maps of tracks and albums keyed by Guid, writes every change through to
 * TrackMetadataStore, and hands download, cancel, delete and license-renewal work to
 * OfflineTrackManager based on each track's TrackStates state. Lookups return nothing until
 * load(), which must run off the main thread, replaces both maps from the metadata store. A track
 * can belong to several albums, so setTracks merges album Guids. Deleting an album removes only
 * the tracks left with no album. Track Guids from forceLicenseRenewalListener trigger license
 * renewal.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Observable
import io.reactivex.Single

class TrackStore(
    private val trackStates: TrackStates,
    private val metadataStore: TrackMetadataStore,
    private val coverImageStore: CoverImageStore,
    private val offlineTrackManager: OfflineTrackManager,
    private val forceLicenseRenewalListener: Observable<Guid>
) {
    private var tracks: MutableMap<Guid, Track> = mutableMapOf()
    private var albums: MutableMap<Guid, Album> = mutableMapOf()

    val trackStateChanged: Observable<Guid> = trackStates.stateChanged

    init {
        // Subscribed once at construction, and the disposable is not kept. Each emitted Guid
        // renews licenses for the downloaded tracks of all that track's albums.
        forceLicenseRenewalListener.subscribeBy(onNext = { trackGuid -> forceRenewOfflineLicenses(trackGuid) }).ignoreDisposable()
    }

    fun track(guid: Guid): Track? = tracks[guid]

    fun album(guid: Guid): Album? = albums[guid]

    fun setTracks(tracks: List<Track>): List<Track> = tracks.map { newTrack ->
        val track = track(newTrack.guid)
        // If the stored track already lists every incoming album Guid, the incoming track is used
        // unchanged. Otherwise both lists are joined: stored A plus incoming B gives A and B.
        if (track == null || track.albumGuids.containsAll(newTrack.albumGuids)) newTrack else {
            newTrack.copy(baseAlbumGuids = track.albumGuids + newTrack.albumGuids)
        }
    }.also {
        // The merged list is both persisted and returned.
        updateTracks(it)
    }

    fun setAlbum(album: Album): Album = album.also {
        updateAlbum(it)
    }

    fun delete(albumGuid: Guid) {
        metadataStore.deleteAlbum(albumGuid)
        // Metadata deletion runs first. If the album is not in the map, a warning is logged and no
        // tracks are touched.
        delete(albumGuid, albums.remove(albumGuid)?.trackGuids ?: return Log.warn { "Album not found: $albumGuid" })
    }

    fun state(trackGuid: Guid): TrackState = trackStates.state(trackGuid)

    fun progress(tracks: List<Guid>): CurrentValueObservable<DownloadProgress> = progress(this, tracks)

    /**
     * Returns true only when at least one track is passed to offlineTrackManager. Guids of unknown
     * tracks are dropped without notice.
     */
    fun downloadTracks(id: String, trackGuids: List<Guid>, drmToken: String?): Boolean {
        val tracksToDownload = trackGuids.mapNotNull { trackGuid -> tracks[trackGuid] }
            .filter { track ->
                val state = state(track.guid)
                // Only None or Failed tracks are downloaded. The when covers every state, so a new
                // state must be added here.
                when (state) {
                    is TrackState.None, is TrackState.Failed -> true
                    is TrackState.Downloaded, is TrackState.Downloading, is TrackState.Queued -> false
                }
            }
        if (tracksToDownload.isNotEmpty()) {
            offlineTrackManager.download(id, tracksToDownload, drmToken)
            return true
        }
        return false
    }

    fun cancelAlbumDownload(albumGuid: Guid) {
        val album = album(albumGuid) ?: return Log.warn { "No album found with guid: $albumGuid" }
        // The album Guid's string form is the download id. Queued or downloading tracks are then
        // deleted.
        offlineTrackManager.cancelDownload(albumGuid.toString())
        cancelTrackDownloads(album.trackGuids)
    }

    fun load() {
        Assertions.assertNotMainThread()

        val metadata = metadataStore.load()
        tracks = metadata.tracks.toMutableMap()
        albums = metadata.albums.toMutableMap()

        // Covers are pruned against the freshly loaded metadata, and states are loaded for every
        // known track.
        coverImageStore.removeUnusedCovers(metadata)
        trackStates.loadStates(tracks.values.map { it.guid })
    }

    fun allAlbums(): List<Album> = albums.values.toList()

    fun delete(albumGuid: Guid, trackGuids: List<Guid>) {
        val tracksToDownload = mutableListOf<Track>()
        val updatedTracks = mutableListOf<Track>();

        trackGuids.forEach forEach@ { trackGuid ->
            val track = track(trackGuid) ?: return@forEach Log.warn { "No track found for id: $trackGuid" }

            // Example: a track in albums A and B, when A is deleted, is kept with only B.
            val updatedAlbumGuids = track.albumGuids - albumGuid

            // A track left with no album goes to tracksToDownload, whose tracks are removed from
            // memory, offline storage and metadata.
            if (updatedAlbumGuids.isEmpty()) {
                tracksToDownload.add(track)
            } else {
                updatedTracks.add(track.copy(baseAlbumGuids = updatedAlbumGuids))
            }
        }

        tracksToDownload.forEach { track -> tracks.remove(track.guid) }
        if (updatedTracks.isNotEmpty()) {
            updateTracks(updatedTracks)
        }
        offlineTrackManager.delete(tracksToDownload)
        metadataStore.deleteTracks(tracksToDownload.map { track -> track.guid })
    }

    private fun cancelTrackDownloads(trackGuids: List<Guid>) {
        val tracksToCancel = trackGuids
            .filter { state(it) is TrackState.Queued || state(it) is TrackState.Downloading }
            .mapNotNull { track(it) }
        offlineTrackManager.delete(tracksToCancel)
    }

    private fun forceRenewLicenses(tracks: List<Track>): Single<Unit> = offlineTrackManager.forceRenewLicenses(tracks)

    private fun forceRenewOfflineLicenses(trackGuid: Guid) {
        RichieErrorReporting.addBreadcrumb("Renewing license for all albums associated with track: $trackGuid")
        // An unknown track ends here after the breadcrumb.
        val track = track(trackGuid) ?: return
        val tracks: List<List<Track>> =
            track.albumGuids
                .map { albumGuid -> album(albumGuid) to album(albumGuid)?.trackGuids }
                .filter { (album, guids) -> album != null && guids != null }
                .map { (_, guids) -> guids!!.mapNotNull { trackGuid1 -> track(trackGuid1) } }

        tracks.flatten()
            .filter { state(it.guid) is TrackState.Downloaded }
            .let { decryptableTracks ->
                forceRenewLicenses(decryptableTracks).subscribeBy()
            }
    }

    private fun updateTracks(tracks: List<Track>) {
        tracks.forEach { track ->
            this.tracks[track.guid] = track
        }
        // The memory map is updated before saving.
        metadataStore.save(tracks)
    }

    private fun updateAlbum(album: Album) {
        albums[album.guid] = album
        metadataStore.save(album)
    }
}
