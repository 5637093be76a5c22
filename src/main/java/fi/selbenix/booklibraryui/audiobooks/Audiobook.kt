/*
 * Models one audiobook as an album plus an ordered list of tracks, builds that structure from item
 * metadata, and drives its download through the injected track store while reporting progress.
 * Callers are expected to create metadata first, then start a download; a partial download can be
 * resumed later with continueDownload. Download progress updates the shared loading state, the
 * cached TOC and the last known disk state, and each change is announced on the events and
 * tocUpdate streams. The disk state is recomputed from the library's track store on every read.
 * After invalidate completes both streams, most public operations log, or throw under hard
 * assertions, and do nothing.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.content.Intent
import androidx.annotation.AnyThread
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Assertions
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.unsafeCast
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.net.URL

/**
 * Intent extra keys written by intentForPlayerActivity: the audiobook GUID as a string, an
 * optional start position, and optional playback metadata.
 */
const val KEY_AUDIOBOOK_PLAYER_ACTIVITY_INTENT_GUID = "guid"
const val KEY_AUDIO_START_POSITION = "audio_start_position_key"
const val KEY_METADATA = "metadata"

/**
 *
 *  ### Structure & Downloading Lifecycle
 *
 *  Audiobook is composed of *Album*, which represents the structure of the audiobook as a whole,
 *  and *Track*, which represent the individual tracks of the audiobook.
 *
 *  Base structure is set lazily via calling `createMetadata` and can be replaced later via
 *  `updateMetadata`.
 *
 *  Most properties and methods are first and foremost interested in Track(s). Should you need to
 *  find information about something related to Album, use `album` property.
 *
 *  Track and Album objects are stored by TrackStore, which is also the source of truth for the
 *  download state of the tracks.
 *
 *  Track IDs should be taken from ItemMetadata and not elsewhere.
 *
 */
class Audiobook internal constructor(
    val guid: Guid,
    tracks: List<Track>?,
    album: Album?,
    private val trackStore: TrackStore,
    private val coverImageStore: CoverImageStore,
) {
    /**
     * Byte counts of the current download; the wrapping property is null whenever no download is
     * being observed.
     */
    data class LoadingState(val totalBytesDownloaded: Long, val totalExpectedByteLength: Long)

    /**
     * Published on events; no more events arrive once invalidate completes the stream.
     */
    sealed class Event {
        object LoadingStateChanged : Event()
        object DiskStateChanged : Event()
        object PresentationStateChanged : Event()
        data class LoadingFailed(val error: Throwable) : Event()
        object LoadingSucceeded : Event()
        object LoadingStopped : Event()
    }

    /**
     * PRESENTABLE whenever the audiobook is not invalidated and has at least one track.
     */
    enum class PresentationState {
        UNPRESENTABLE,
        PRESENTABLE,
    }

    enum class DiskState {
        CREATED, // metadata isn't set or empty
        UNDOWNLOADED,
        PARTIALLY_DOWNLOADED,
        DOWNLOADED,
    }

    /**
     * The metadata is null when the TOC was rebuilt after a downloaded track and set when it came
     * from updateMetadata.
     */
    data class TocUpdate(val toc: Toc, val metadata: PlaybackMetadata?)

    /**
     * A PublishSubject does not replay, so subscribers only receive events posted after they
     * subscribe.
     */
    private val eventPublisher: PublishSubject<Event> = PublishSubject.create()
    val events: Observable<Event> = eventPublisher

    /**
     * Replaced only by createMetadata and updateMetadata, which keep whatever list the track store
     * returns.
     */
    var tracks: List<Track> = tracks ?: emptyList()
        private set

    internal var album: Album? = album

    /**
     * Asks the library's track store for the state of each track on every read. For example, three
     * tracks with one downloaded give PARTIALLY_DOWNLOADED. When the library is null, no track
     * counts as downloaded, so the result is UNDOWNLOADED.
     */
    val diskState: Audiobook.DiskState
        get() {
            if (tracks.isNullOrEmpty()) {
                return DiskState.CREATED
            }

            val isDownloaded = { track: Track ->
                val state = library?.trackStore?.state(track.guid)
                when (state) {
                    is TrackState.Downloaded -> true
                    else -> false
                }
            }

            val result = when {
                tracks.all { isDownloaded(it) } -> { DiskState.DOWNLOADED }
                tracks.any { isDownloaded(it) } -> { DiskState.PARTIALLY_DOWNLOADED }
                else -> { DiskState.UNDOWNLOADED }
            }
            // Each read also records the result, which updateStatesDueToDownloadProgress compares
            // against to detect a change.
            lastKnownDiskState = result
            return result
        }

    internal val kind: Kind? get() = album?.kind

    val presentationState: PresentationState
        @AnyThread get() {
            // Reading from an invalidated audiobook throws when hard assertions are on; otherwise
            // it logs with a stack trace and reports UNPRESENTABLE.
            if (isInvalidated) {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Presentation state requested from an invalidated audiobook" }
                DebugUtils.printStackTrace(Log.Level.ERROR)
                return PresentationState.UNPRESENTABLE

            }
            if (!tracks.isNullOrEmpty()) {
                return PresentationState.PRESENTABLE
            }
            return PresentationState.UNPRESENTABLE
        }

    /**
     * The intent that opens the player on this audiobook at the given position (else where it was
     * left), or null while the audiobook has no tracks to show.
     */
    fun intentForPlayerActivity(context: Context, overridePosition: Position? = null, metadata: Metadata? = null): Intent? {
        // Returns null unless presentable, which also means null once invalidated.
        if (presentationState != PresentationState.PRESENTABLE) {
            return null
        }
        return Intent(context, AudiobookPlayerActivity::class.java).apply {
            putExtra(KEY_AUDIOBOOK_PLAYER_ACTIVITY_INTENT_GUID, guid.toString())
            // The position and metadata extras are added only when given, so the receiving
            // activity must cope with their absence.
            overridePosition?.let { putExtra(KEY_AUDIO_START_POSITION, it) }
            metadata?.let { putExtra(KEY_METADATA, PlaybackMetadata.from(it)) }
        }
    }

    /**
     * The album's archive version; null until metadata exists.
     */
    val version: Int?
        get() = album?.archiveVersion

    /**
     * Looked up from Provider on every access and may be null, so every use goes through a safe
     * call.
     */
    private val library: AudiobookLibrary?
        get() = Provider.audiobookLibrary.get()

    /**
     * Fetches each distinct track cover once: ten tracks sharing one URL make a single request,
     * and no request is made when no track has a cover.
     */
    private fun fetchTrackCoverImages(tracks: List<Track>) {
        val urls = tracks.mapNotNull { it.coverImageUrl }.distinct()

        if (urls.isEmpty()) return

        val requests = urls.map { url ->
            coverImageStore.fetchCoverImage(url)
        }

        // The zipped Single succeeds only when every fetch succeeds, and the only thing it does
        // with the files is log their count.
        Single.zip(requests) { it.map { result -> result.unsafeCast<File>() } }
            .subscribeBy(
                onSuccess = {
                    Log.debug("Fetched ${it.count()} images")
                }
            )
    }

    /**
     * Validates the item metadata and builds the album and its tracks from it.
     * Returns null if an item has no GUID.
     */
    private fun generateMetadata(
        metadata: List<ItemMetadata>,
        version: Int,
        title: String,
        author: String,
        coverUrl: URL?,
        kind: Kind): Pair<Album, List<Track>>? {

        // Logs and yields null, so the forEach below can leave generateMetadata through a
        // non-local return.
        fun error(message: String): Pair<Album, List<Track>>? {
            Log.error { message }
            return null
        }

        val tracks: MutableList<Track> = mutableListOf()

        metadata.forEach { itemMetadata ->

            val itemMetadataGuid = itemMetadata.guid ?: run {
                // A single item without a GUID aborts the whole build, and none of the tracks are
                // kept.
                return error("No track GUID: $itemMetadata")
            }

            // The artist falls back to the album author when the item's artist yields null. Every
            // track gets this audiobook's GUID as its only owner, plus the shared kind and
            // version.
            val track = Track(itemMetadataGuid,
                itemMetadata.title.ifNotNullOrBlank(),
                itemMetadata.artist.ifNotNullOrBlank() ?: author,
                itemMetadata.byteLength,
                itemMetadata.duration,
                kind,
                version,
                itemMetadata.coverImageUrl,
                setOf(guid),
                audioAsset = itemMetadata.audioAsset)

            tracks.add(track)
        }

        // trackGuids keep the metadata order, which later becomes the TOC entry indices.
        val album = Album(
            guid = guid,
            artist = author,
            title = title,
            kind = kind,
            coverImageUrl = coverUrl,
            archiveVersion = version,
            trackGuids = tracks.map { it.guid })

        return album to tracks
    }

    /**
     * Each entry's index is the track's position in the list. A track counts as offline only when
     * the library's track store reports it as Downloaded; when the library is null, no track does.
     */
    private fun generateTocEntries(tracks: List<Track>): List<TocEntry> = tracks.mapIndexed { index, track ->
        TocEntry(
            duration = track.duration,
            title = track.title,
            artist = track.artist,
            index = index,
            guid = track.guid,
            coverImageFile = track.coverImageUrl?.let { coverImageStore.coverImageFile(it) },
            coverImageUrl = track.coverImageUrl,
            isAvailableOffline = library?.trackStore?.state(track.guid) == TrackState.Downloaded)
    }

    /**
     * Backing field for loadingState. It is set at download start and on Progress events, and
     * cleared on completion, failure, stop and teardown.
     */
    private var _loadingState: LoadingState? = null
    /**
     * Returns null when invalidated, or throws if hard assertions are on.
     */
    val loadingState: LoadingState?
        @AnyThread
        get() {
            if (isInvalidated) {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Loading state requested from an invalidated audiobook" }
                DebugUtils.printStackTrace(Log.Level.ERROR)
                return null
            }
            return _loadingState
        }

    /**
     * Cached by generateToc and read by playbackInfoAtPosition, which computes no offsets while it
     * is null.
     */
    internal var latestToc: Toc? = null

    /**
     * Throws IllegalStateException when no metadata has been created; the album title and artist
     * are then dereferenced with !!.
     */
    internal fun generateToc(): Toc {
        check(album != null)
        val tocEntries = generateTocEntries(tracks)

        val toc = Toc(
            guidString = guid.toString(),
            coverImageFile = album?.coverImageUrl?.let { coverImageStore.coverImageFile(it) },
            coverImageUrl = album?.coverImageUrl,
            info = AudiobookInfo(album?.title!!, album?.artist!!, album?.kind == Kind.MUSIC),
            entries = tocEntries)

        latestToc = toc

        return toc
    }

    /**
     * Computes the playback position counted from the start of the audiobook for a position
     * within one of its files.
     */
    fun playbackInfoAtPosition(position: Position): PositionPlaybackInfo {

        // Only CREATED, meaning no tracks, reports playback as not available; every other disk
        // state goes on to compute the offset.
        var playbackOffset = 0
        val diskState = diskState
        when (diskState) {
            DiskState.UNDOWNLOADED, DiskState.DOWNLOADED, DiskState.PARTIALLY_DOWNLOADED -> {
            }
            else -> return PositionPlaybackNotAvailable
        }

        val toc = latestToc

        // Sums the scaled durations of all files before position.fileIndex. For example, fileIndex
        // 2 with entries of durations 60 and 90 gives an offset of 150000, so positionInFile 5000
        // becomes 155000. An index of 0, an index past the end, or a missing TOC leaves the offset
        // at 0.
        if (position.fileIndex > 0 && toc != null && position.fileIndex < toc.entries.size) {
            for (entry in toc.entries.take(position.fileIndex)) {
                playbackOffset += entry.duration * 1000
            }
        }

        // The position is counted from the start of the audiobook, including all the preceding files
        return PositionPlaybackAvailable(position.positionInFile + playbackOffset, position.positionInFile)
    }

    /**
     * Starts downloading the tracks. The metadata has to be created before calling this.
     */
    fun startDownload(drmToken: String?) {
        // Without an album there is nothing to download. The Boolean from startOrContinueDownload
        // is discarded here.
        if (album == null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Download started without an album" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }
        startOrContinueDownload(drmToken)
    }

    /**
     * Unlike presentationState, this reports an invalidated audiobook without asserting.
     */
    fun isValid(): Boolean {
        if (isInvalidated) return false
        return !tracks.isNullOrEmpty()
    }

    /**
     * Continues a partially downloaded audiobook, fetching the cover images again as well.
     */
    fun continueDownload(drmToken: String?) {
        // The guards run in order: not invalidated, not already observing progress, and currently
        // partially downloaded. Only the final album check logs without asserting.
        if (isInvalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "continue download whilst invalidated" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }
        if (progressDisposable != null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "continue download whilst already downloading" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }
        if (diskState != DiskState.PARTIALLY_DOWNLOADED) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "continue download when not partially downloaded" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }
        if (album == null) {
            Log.error("No album, download hasn't been started?")
            return
        }

        // Cover fetch errors are only logged and do not stop the track download below.
        album?.coverImageUrl?.let {
            coverImageStore.fetchCoverImage(it)
                .subscribe { _, error ->
                    if (error != null) Log.error(error)
                }
        }

        fetchTrackCoverImages(tracks)

        startOrContinueDownload(drmToken)
    }

    /**
     * Non-null while progress is being observed. createMetadata, continueDownload and stopLoading
     * use it as the "downloading" flag.
     */
    private var progressDisposable: Disposable? = null

    /**
     * Invalidates the player only if one exists for this audiobook and it currently has a TOC
     * entry.
     */
    private fun stopPlayerIfNeeded() {
        val library = library
        if (library != null && library.hasAudiobookPlayer(this)) {
            val player = library.audiobookPlayer(this)
            if (player.currentTocEntry != null) {
                player.invalidate()
            }
        }
    }

    /**
     * Clears the loading state and posts the disk, loading and failure events in that order. The
     * progress subscription itself is not disposed here.
     */
    private fun onDownloadError(e: Throwable) {
        Log.error("Failed", e)
        _loadingState = null
        postOnChangedDiskState()
        postOnChangedLoadingState()
        postOnFailedLoading(e)
    }

    /**
     * Starts at CREATED and is overwritten by every read of diskState.
     */
    private var lastKnownDiskState: DiskState = DiskState.CREATED

    private fun updateStatesDueToDownloadProgress() {
        // Read before the disk state getter updates it
        val lastKnownDiskState = lastKnownDiskState
        if (diskState != lastKnownDiskState) {
            postOnChangedDiskState()
        }
        // Rebuilding the TOC refreshes each entry's offline flag after a track finishes. The
        // update carries no playback metadata.
        val toc = generateToc()
        tocUpdateSubject.onNext(TocUpdate(toc, null))
    }

    private fun postOnFailedLoading(e: Throwable) { eventPublisher.onNext(Event.LoadingFailed(e)) }
    private fun postOnSucceededLoading() { eventPublisher.onNext(Event.LoadingSucceeded) }
    private fun postOnStoppedLoading() { eventPublisher.onNext(Event.LoadingStopped) }
    private fun postOnChangedDiskState() { eventPublisher.onNext(Event.DiskStateChanged) }
    private fun postOnChangedPresentationState() { eventPublisher.onNext(Event.PresentationStateChanged) }
    private fun postOnChangedLoadingState() { eventPublisher.onNext(Event.LoadingStateChanged) }

    /**
     * Returns false without subscribing when there are no tracks or no album. Otherwise it returns
     * whether the track store reported starting the download, and observes progress either way.
     */
    private fun startOrContinueDownload(drmToken: String?): Boolean {
        if (tracks.isNullOrEmpty() || album?.guid == null) {
            return false
        }
        val guid = album?.guid ?: return false
        val trackIds = tracks.map { it.guid }.distinct()

        val didStart = trackStore.downloadTracks(guid.toString(), trackIds, drmToken)

        // doFinally runs on completion, error or disposal, so the loading state and the
        // downloading flag are reset however observation ends.
        val observable = trackStore.progress(trackIds).doFinally {
            _loadingState = null
            progressDisposable?.dispose()
            progressDisposable = null
        }

        // Waiting is ignored. Progress updates the byte counts. Each downloaded track rebuilds the
        // TOC, and the final event clears the loading state and reports success.
        progressDisposable = observable.subscribeBy(onError = { exception ->
            onDownloadError(exception)
        }, onNext = { progress ->
            when (progress) {
                is DownloadProgress.Waiting -> {
                    // pass
                }
                is DownloadProgress.AllTracksDownloaded -> {
                    _loadingState = null
                    postOnChangedDiskState()
                    postOnChangedLoadingState()
                    postOnSucceededLoading()
                }
                is DownloadProgress.Progress -> {
                    _loadingState = LoadingState(progress.bytesDownloaded, progress.bytesExpected)
                    postOnChangedLoadingState()
                }
                is DownloadProgress.TrackDownloaded -> {
                    updateStatesDueToDownloadProgress()
                }
                is DownloadProgress.DownloadFailed -> {
                    onDownloadError(progress.error)
                }
            }
        })

        // The initial state counts nothing downloaded against the sum of the track sizes; for
        // example, tracks of 100 and 250 bytes give 0 of 350.
        _loadingState = LoadingState(
            totalBytesDownloaded = 0L,
            totalExpectedByteLength = tracks.map { it.byteLength }.sum())
        postOnChangedLoadingState()

        return didStart
    }

    /**
     * Cancels the album download and stops observing its progress.
     */
    fun stopLoading(stopAudiobookPlayerIfNeeded: Boolean) {
        // Requires a live audiobook with an active progress subscription; otherwise it logs, or
        // throws under hard assertions.
        if (isInvalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "stop loading whilst invalidated" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }
        if (progressDisposable == null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "stop loading whilst not downloading" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }
        // Cancellation goes through the library's track store, so nothing is cancelled when the
        // library is null. The local subscription is disposed regardless.
        library?.trackStore?.cancelAlbumDownload(guid)
        progressDisposable?.dispose()
        progressDisposable = null
        _loadingState = null

        if (stopAudiobookPlayerIfNeeded) {
            stopPlayerIfNeeded()
        }

        // The loading-state event is posted before LoadingStopped.
        postOnChangedLoadingState()
        postOnStoppedLoading()
    }

    /**
     * Updates metadata.
     *
     * We do this by removing tracks that are not part of the new metadata, which allows the
     * TrackStore to clean it up.
     */
    fun updateMetadata(
        metadata: List<ItemMetadata>,
        version: Int,
        title: String,
        author: String,
        coverUrl: URL?,
        kind: Kind,
        sourceMetadata: Metadata
    ): Boolean {
        if (isInvalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "update metadata whilst invalidated" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return false
        }
        // If the metadata cannot be built, nothing is changed and the call returns false.
        val (newAlbum, newTracks) = generateMetadata(metadata, version, title, author, coverUrl,
            kind) ?: run {
            Log.error { "Could not generate metadata." }

            return false
        }

        // Old track IDs missing from the new metadata are deleted from the store. For example, old
        // [a, b, c] and new [b, c, d] delete [a]. The deletion happens before the new album and
        // tracks are stored.
        val metadataTrackIds = metadata.mapNotNull { it.guid }
        val removedTrackIds = tracks.map { it.guid }.filterNot { metadataTrackIds.contains(it) }

        trackStore.delete(guid, removedTrackIds)
        album = trackStore.setAlbum(newAlbum)
        tracks = trackStore.setTracks(newTracks)

        fetchTrackCoverImages(tracks)

        val toc = generateToc()
        // Unlike download progress updates, this TOC update carries playback metadata converted
        // from the source metadata.
        tocUpdateSubject.onNext(TocUpdate(toc, PlaybackMetadata.from(sourceMetadata)))

        return true
    }

    fun createMetadata(
        metadata: List<ItemMetadata>,
        version: Int,
        title: String,
        author: String,
        coverUrl: URL?,
        kind: Kind): Boolean {
        if (isInvalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "create metadata whilst invalidated" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return false
        }
        // Metadata can only be created on a fresh audiobook: not invalidated, not downloading, and
        // with no tracks yet.
        if (progressDisposable != null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "create metadata whilst downloading" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return false
        }
        if (diskState != DiskState.CREATED) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "create metadata when metadata already exists" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return false
        }
        val (resultAlbum, resultTracks) = generateMetadata(metadata, version, title, author, coverUrl, kind) ?: run {
            Log.error { "Could not generate metadata." }
            return false
        }

        album = trackStore.setAlbum(resultAlbum)
        tracks = trackStore.setTracks(resultTracks)

        // PresentationStateChanged is posted once the album cover fetch finishes, whether it
        // succeeded or failed. No event is posted when there is no cover URL.
        coverUrl?.apply {
            coverImageStore.fetchCoverImage(this)
                .subscribe { _, error ->
                    postOnChangedPresentationState()
                    if (error != null) Log.error(error)
                }
        }

        fetchTrackCoverImages(this.tracks)

        return true
    }

    /**
     * Emits a TOC after each downloaded track and after updateMetadata; like events, it does not
     * replay to later subscribers.
     */
    private val tocUpdateSubject: PublishSubject<TocUpdate> = PublishSubject.create()
    internal val tocUpdate: Observable<TocUpdate> = tocUpdateSubject

    /**
     * Completes the event streams and cancels any ongoing download of the album.
     */
    internal fun invalidate() {
        // Marked invalid first so the guarded getters and methods refuse work from here on. Once
        // completed, the subjects drop any further emissions.
        isInvalidated = true
        tocUpdateSubject.onComplete()
        eventPublisher.onComplete()
        library?.let {
            it.trackStore?.cancelAlbumDownload(guid)
        }
    }

    private var isInvalidated = false

    internal fun loadState() {
        // Must run off the main thread. It builds the TOC only when at least one track is
        // downloaded, leaving latestToc untouched otherwise.
        Assertions.assertNotMainThread()
        when (diskState) {
            DiskState.PARTIALLY_DOWNLOADED, DiskState.DOWNLOADED -> {}
            DiskState.CREATED -> {
                // do nothing we can't play now
                return
            }
            DiskState.UNDOWNLOADED -> {
                return
            }
        }

        latestToc = generateToc()
    }

    /**
     * Updates the tracks from podcast series metadata when its episodes differ from the current tracks.
     */
    fun updateTracksFromMetadata(metadata: Metadata) {
        // Only podcast series metadata is handled; any other metadata is ignored.
        when (metadata) {
            is PodcastSeriesMetadata -> {
                val ids = tracks.map { it.guid }
                val results = metadata.episodes.map { it.guid }

                // List equality is order-sensitive, so reordered episodes also trigger an update.
                if (ids == results) {
                    Log.debug { "No changes detected in metadata." }
                    return
                }

                Log.debug { "Track ids differ, updating metadata." }

                // Nothing is updated if no DownloadInfo can be derived.
                val downloadInfo = DownloadInfo.fromPodcastSeries(metadata) ?: return

                val result = downloadInfo.audio?.items?.map { item ->
                    ItemMetadata(
                        title = item.title,
                        artist = item.artist,
                        guid = item.guid,
                        coverImageUrl = downloadInfo.audioCoverUrl,
                        audioAsset = item.audioAsset ?: run {
                            // This returns from updateTracksFromMetadata itself, so one episode
                            // missing an audio asset cancels the whole update.
                            Log.error("Missing audio asset for '${item.guid}', bailing out.")
                            return
                        }
                    )
                } ?: run {
                    Log.error("No audio items in generated download info.")
                    return
                }

                // The version is fixed at 1. The author falls back to the current album artist,
                // then to an empty string. The Boolean result is ignored.
                updateMetadata(
                    metadata = result,
                    version = 1,
                    title = downloadInfo.title,
                    author = downloadInfo.author ?: (album?.artist ?: ""),
                    coverUrl = metadata.coverUrl,
                    kind = downloadInfo.trackStoreKind,
                    sourceMetadata = metadata
                )
            }
        }
    }
}
