/*
 * Plays an audiobook one table-of-contents entry at a time through ExoPlayer and exposes the
 * controls as RxJava Singles. Each entry gets a fresh player. prepareTocEntry releases the old
 * player and stores a new SingleSubject in mediaPlayer. It then fetches a token unless the entry
 * is freely available, builds the media source and completes the subject with a
 * MediaPlayerWrapper. Play, pause, seek and speed calls chain off that subject, so a call made
 * while preparation is pending acts once it succeeds. State goes out through Listener, and when a
 * track ends onPlaybackEnded either advances to the next entry or finishes the book.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.media.session.PlaybackState

import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.feed.AudioFormat
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.DownloadError
import fi.selbenix.common.rx.always
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.success
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.util.HashMap
import java.util.UUID

class AudiobookAudioPlayer(
    private val context: Context,
    skipDurationSeconds: Int,
) {
    /**
     * Skip step in milliseconds, e.g. 15 seconds gives 15000; skipForward adds it to
     * currentPosition and skipBackward subtracts it.
     */
    private val skipDuration: Int = 1000 * skipDurationSeconds
    /**
     * Kept across players: startPlayback applies it again each time a player starts, so a speed
     * set while no player exists is not lost.
     */
    private var playbackSpeed: Float = 1.0f
    /**
     * Set by prepareAudiobook and updateToc; changeToTrack, albumCompleted and onPlaybackEnded
     * navigate within it.
     */
    private var toc: Toc? = null
    /**
     * Set as soon as preparation begins, so it can be non-null while mediaPlayer is still pending,
     * or null after an error reset.
     */
    var currentTocEntry: TocEntry? = null
        private set
    /**
     * Decides whether prepareTocEntry skips the token request for an entry.
     */
    private var metadata: PlaybackMetadata? = null
    /**
     * Lets handleBuffering report only transitions; playbackStateInfo reports STATE_BUFFERING
     * ahead of every other state while it is true.
     */
    private var isBuffering = false
    /**
     * Listener attached to the current ExoPlayer; onPlaybackEnded removes it so the finished
     * player sends no further events.
     */
    private var playerEventListener: Player.Listener? = null
    /**
     * Written on every state computation; errorCallback reads its position to resume after a
     * reset.
     */
    private var lastPlaybackState: PlaybackStateInfo? = null

    /**
     * Pending or ready player. It is a subject, not a plain value, so callers can chain on it
     * before preparation finishes; null when nothing is prepared or after an error.
     */
    internal var mediaPlayer: SingleSubject<MediaPlayerWrapper>? = null
    /**
     * play() seeks to this after preparing the entry again and then clears it; prepareTocEntry
     * also reports it as the start position when the same entry is prepared again.
     */
    internal var playbackPositionOnError: Int? = null

    var listener: Listener? = null

    /**
     * Built for each player and handed to MediaPlayerWrapper. Drops the failed player, then
     * prepares the same entry again and seeks back. The resume position comes from
     * lastPlaybackState only when its index matches: last state index 3 at 42000 ms with current
     * entry 3 resumes at 42000, any other index resumes at 0.
     */
    private fun errorCallback() = { error: Exception ->
        mediaPlayer = null

        val currentEntry = currentTocEntry
        if (currentEntry != null) {
            val position = if (currentEntry.index == lastPlaybackState?.currentTocEntryIndex)
                               lastPlaybackState?.position ?: 0
                           else
                               0

            // The listener is told before preparation starts again, together with the last state
            // from before the reset.
            listener?.onDidResetDueToError(error, lastPlaybackState)

            // The seek waits for the new subject to succeed, and the state is pushed only after
            // the seek is applied.
            prepareTocEntry(currentEntry).success {
                seekTo(position.toLong()).success {
                    sendPlaybackStateInfo()
                }
            }
        }
    }

    /**
     * Shared failure for controls called with no player; description defaults to null, so the
     * exception carries no message.
     */
    private fun errorSingle(description: String? = null): Single<Unit> {
        return Single.error(Exception(description))
    }

    /**
     * Returns the new subject at once; it later succeeds on the UI scheduler with a ready wrapper,
     * or fails.
     */
    private fun prepareTocEntry(tocEntry: TocEntry): Single<MediaPlayerWrapper> {
        Log.debug { tocEntry.toString() }

        RichieErrorReporting.addBreadcrumb("Preparing TOC entry: ${tocEntry.guid}")

        // A previous subject that is still pending is failed with PlayerNotUsable so that anything
        // chained on it stops; handlePrepareError ignores that error.
        mediaPlayer?.let {
            if (it.isCompleted.not()) {
                mediaPlayer?.onError(AudiobooksError.PlayerNotUsable)
            }
        }

        // Releases the previous player once it is ready and clears mediaPlayer before the new
        // subject is installed.
        release()

        // Captured before being overwritten, so the start position below can tell the same entry
        // prepared again from a switch to another entry.
        val previousTocEntry = currentTocEntry

        currentTocEntry = tocEntry
        isBuffering = false

        val playerSubject: SingleSubject<MediaPlayerWrapper>
        playerSubject = SingleSubject.create()
        // Subscribing here reports every preparation failure to the listener, even if no caller
        // subscribes.
        playerSubject.subscribeBy(onError = this::handlePrepareError)
        mediaPlayer = playerSubject

        // Full metadata applies one flag to every entry. PerTrack looks up the entry's guid, and a
        // missing track counts as not free. No metadata also counts as not free.
        val isFreelyAvailable = when(val metadata = metadata) {
            is PlaybackMetadata.Full -> metadata.isFreelyAvailable
            is PlaybackMetadata.PerTrack -> metadata.tracks[tocEntry.guid]?.isFreelyAvailable == true
            else -> false
        }

        // Free entries proceed with an empty token; all others request one for protected audio.
        val tokenStream: Single<Optional<String>> = if (isFreelyAvailable) {
            Single.just(Optional(null))
        } else {
            Provider.tokenProvider.single.flatMap {
                it.token(TokenProvider.RequestReason.NoToken(), TokenProvider.TokenRequestTrigger.PROTECTED_AUDIO)
            }
        }

        // The token is mapped to the media item, data source factory, DRM factory and license
        // authorization, and the player is then built on the UI scheduler.
        tokenStream
            .flatMap(prepareTocEntryMapper(tocEntry))
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(onError = {
                prepareTocEntryError(tocEntry, playerSubject, it)
            }) {
                val (mediaItemWrapper, dataSourceFactory, drmSessionManagerFactory, licenseAuthorization) = it
                prepareMediaPlayer(dataSourceFactory, tocEntry, mediaItemWrapper, drmSessionManagerFactory, licenseAuthorization.value, playerSubject)
            }

        // Only the same entry prepared again reuses playbackPositionOnError; any other entry
        // starts at 0.
        val playbackPosition = if (tocEntry.isSameEntry(previousTocEntry)) playbackPositionOnError ?: 0 else 0
        // We'll set the actual playback position when the player is started
        val playbackStateInfo = PlaybackStateInfo(
            currentTocEntryIndex = tocEntry.index,
            position = playbackPosition,
            duration = tocEntry.duration * 1000,
            state = PlaybackState.STATE_CONNECTING,
            speed = 0.0f,
            guid = tocEntry.guid
        )
        // Sent at once as connecting with speed 0; duration goes from seconds to milliseconds,
        // e.g. 300 becomes 300000.
        listener?.onDidUpdatePlaybackState(playbackStateInfo)

        return playerSubject
    }

    /**
     * Runs for every error on a player subject. After logging, it reports a permanent setup error,
     * with key-value details for the four error types matched below and null details for all
     * others.
     */
    private fun handlePrepareError(throwable: Throwable) {
        Log.error(throwable)
        if (throwable is AudiobooksError.PlayerNotUsable) {
            Log.debug("Player discarded before it became usable")
            return
        }

        // A null cause becomes an empty string, so every value in the details map is a non-null
        // string.
        fun downloadErrorInfo(error: DownloadError): HashMap<String, String> {
            return hashMapOf(
                "URL" to "${error.url}",
                "Exception cause" to (error.cause?.toString() ?: ""),
                "Exception cause message" to (error.cause?.message ?: "")
            )
        }

        fun badResponseInfo(error: AudiobooksError.BadResponse): HashMap<String, String> {
            return hashMapOf(
                "URL" to "${error.url}",
                "Response contents" to error.response,
                "Status code" to "${error.statusCode}",
                "Exception cause" to (error.exception?.toString() ?: ""),
                "Exception cause message" to (error.exception?.message ?: "")
            )
        }

        fun badHttpStatusInfo(error: AudiobooksError.BadHttpStatus): HashMap<String, String> {
            return hashMapOf(
                "URL" to "${error.url}",
                "Status code" to "${error.statusCode}"
            )
        }

        fun trackNotFoundInfo(error: AudiobooksError.TrackNotFound): HashMap<String, String> {
            return hashMapOf(
                "Track GUID" to "${error.trackGuid}"
            )
        }

        val extraErrorInfo: HashMap<String, String>? = throwable.run {
            when (this) {
                is DownloadError -> downloadErrorInfo(this)
                is AudiobooksError.BadResponse -> badResponseInfo(this)
                is AudiobooksError.BadHttpStatus -> badHttpStatusInfo(this)
                is AudiobooksError.TrackNotFound -> trackNotFoundInfo(this)
                else -> null
            }
        }

        // No previous playback state is passed for setup errors.
        listener?.onPermanentPlayerError(throwable, null, ErrorSource.PLAYER_SETUP, extraErrorInfo)
    }

    /**
     * Notifies the listener only when the buffering state actually changes.
     */
    internal fun handleBuffering(buffering: Boolean, wasPlaying: Boolean) {
        // Repeated true or repeated false calls do nothing; only true after false sends a start
        // event, and only false after true sends an end event.
        if (buffering) {
            if (!isBuffering) {
                Log.debug { "Buffering start" }
                isBuffering = true
                listener?.onDidStartBuffering()
            }
        } else if (isBuffering) {
            Log.debug { "Buffering end" }
            isBuffering = false
            listener?.onDidEndBuffering(wasPlaying)
        }
    }

    /**
     * Handles failure of the token or mapping stage. It fails the subject only while it is
     * pending, because a finished subject must not be signalled again.
     */
    private fun prepareTocEntryError(
        tocEntry: TocEntry,
        playerSubject: SingleSubject<MediaPlayerWrapper>,
        throwable: Throwable
    ) {
        Log.error(throwable)
        RichieErrorReporting.addBreadcrumb("Failed to prepare player for TOC entry: ${tocEntry.guid}")

        if (playerSubject.isCompleted.not()) {
            playerSubject.onError(throwable)
        }
        // Clears mediaPlayer only if it still holds this subject, since a later prepareTocEntry
        // may have installed a newer subject that must stay.
        if (mediaPlayer === playerSubject) {
            mediaPlayer = null
        }
    }

    /**
     * Builds and prepares an ExoPlayer for the entry, then completes the subject with a wrapper
     * around it.
     */
    private fun prepareMediaPlayer(
        dataSourceFactory: DataSource.Factory,
        tocEntry: TocEntry,
        mediaItemWrapper: MediaItemWrapper,
        drmSessionManagerFactory: DrmSessionManagerFactory,
        licenseAuthorization: String?,
        playerSubject: SingleSubject<MediaPlayerWrapper>,
    ) {
        RichieErrorReporting.addBreadcrumb("Preparing player for TOC entry: ${tocEntry.guid}")

        // The subject has already finished, e.g. it failed with PlayerNotUsable because another
        // entry was prepared meanwhile; building a player now would leave nobody holding it.
        if (playerSubject.isCompleted) {
            return
        }

        val exoplayerBuilder = context.let { context ->
            val extractorsFactory = DefaultExtractorsFactory()
            val mediaSourceFactory =
                DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
            // Network wake mode keeps the CPU and Wi-Fi awake while streaming.
            ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl())
                .setWakeMode(C.WAKE_MODE_NETWORK)
        }

        val exoPlayer = exoplayerBuilder.build()
        val newPlayerEventListener = playerEventListener()
        exoPlayer.addListener(newPlayerEventListener)
        // Stored so that onPlaybackEnded can detach it later.
        playerEventListener = newPlayerEventListener

        val mediaSource: MediaSource
        try {

            val item = mediaItemWrapper.mediaItem
            val audioFormat = mediaItemWrapper.audioAsset.audioFormat

            // DASH sources can carry DRM; MP3 is played as a progressive stream without DRM.
            mediaSource = when (audioFormat) {
                AudioFormat.DASH -> {
                    val dashMediaSourceFactory =
                        DashMediaSource.Factory(dataSourceFactory)
                    if (mediaItemWrapper.audioAsset.hasDrm) {
                        // The DRM scheme comes from the media item's configuration and falls back
                        // to Widevine when none is set.
                        val uuid: UUID = item.localConfiguration?.drmConfiguration?.scheme
                            ?: C.WIDEVINE_UUID
                        val drmSessionManagerProvider =
                            drmSessionManagerFactory.drmSessionManagerProvider(
                                licenseAuthorization,
                                mediaItemWrapper.audioAsset,
                                uuid,
                                mediaItemWrapper.localLicense
                            )
                        dashMediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
                    }
                    dashMediaSourceFactory.createMediaSource(item)
                }
                AudioFormat.MP3 -> {
                    ProgressiveMediaSource
                        .Factory(dataSourceFactory)
                        .createMediaSource(item)
                }
            }

            exoPlayer.addMediaSource(mediaSource)
            // prepare only starts loading; playback begins later through startPlayback.
            exoPlayer.prepare()

            RichieErrorReporting.addBreadcrumb("Prepared player for TOC entry: ${tocEntry.guid}")

            // Each wrapper gets its own errorCallback closure.
            val playerWrapper = MediaPlayerWrapper(exoPlayer, errorCallback())

            playerSubject.onSuccess(playerWrapper)
        } catch (exception: Exception) {
            RichieErrorReporting.addBreadcrumb("Could not create player for TOC entry: ${tocEntry.guid}")
            // On any failure, the new ExoPlayer is released and the subject is failed if it is
            // still pending.
            exoPlayer.release()
            if (playerSubject.isCompleted.not()) {
                playerSubject.onError(exception)
            }
        }
    }

    private fun prepareTocEntryMapper(tocEntry: TocEntry) = AudiobookAudioPlayerPrepareTocEntry(tocEntry)

    private fun playerEventListener() = AudiobookAudioPlayerPlayerEventListener(this)

    /**
     * Stops the player once its subject succeeds; does nothing when mediaPlayer is null.
     */
    fun stop() {
        Log.debug { "" }
        mediaPlayer?.success { it.stop() }
    }

    /**
     * Applies the stored speed after start, because each new ExoPlayer begins at its default
     * speed.
     */
    private fun startPlayback(wrapper: MediaPlayerWrapper): PlaybackStateInfo {
        wrapper.start()

        setPlaybackSpeed(playbackSpeed)

        return wrapper.playbackStateInfo()
    }

    /**
     * If a pending or ready player exists, it is started. If there is none but there is a current
     * entry, that entry is prepared again, seeked to playbackPositionOnError and started. With
     * neither, the call fails.
     */
    fun play(): Single<PlaybackStateInfo> {
        Log.debug { "" }
        return when {
            mediaPlayer != null -> mediaPlayer!!.map { wrapper ->
                startPlayback(wrapper)
            }
            currentTocEntry != null -> {
                prepareTocEntry(currentTocEntry!!).map {
                    playbackPositionOnError?.let { playbackPosition ->
                        it.seekTo(playbackPosition)
                    }
                    // Cleared so that a later play does not seek back again.
                    playbackPositionOnError = null
                    it
                }.map { wrapper ->
                    startPlayback(wrapper)
                }
            }
            else -> {
                Single.error(Exception("Could not start playback"))
            }
        }
    }

    fun pause(): Single<Unit> {
        Log.debug { "" }
        // With no player, returns a failed Single; otherwise the result is mapped to Unit.
        return mediaPlayer?.success { it.pause() }?.map {} ?: errorSingle()
    }

    fun skipForward(): Single<Unit> {
        Log.debug { "" }
        return mediaPlayer?.success {
            // Measured from the position at the moment the player resolves, e.g. 60000 + 15000 =
            // 75000 ms.
            seekTo((it.currentPosition + skipDuration).toLong())
        }?.map {} ?: errorSingle()
    }

    fun skipBackward(): Single<Unit> {
        Log.debug { "" }
        return mediaPlayer?.success {
            seekTo((it.currentPosition - skipDuration).toLong())
        }?.map {} ?: errorSingle()
    }

    fun seekTo(position: Long): Single<Unit> {
        Log.debug { "" }
        return mediaPlayer?.success {
            // The Long position is narrowed to Int for the wrapper.
            it.seekTo(position.toInt())
            Log.debug("new position: ${it.currentPosition}")
        }?.map {} ?: errorSingle()
    }

    fun setPlaybackSpeed(speed: Float): Single<Unit> {
        Log.debug { speed.toString() }
        // Stored first, so the speed is kept even when there is no player and the call fails.
        playbackSpeed = speed
        return mediaPlayer?.success {
            it.setPlaybackParams(PlaybackParameters(speed))
        }?.map {} ?: errorSingle()
    }

    /**
     * A missing TOC or an out-of-range index yields a failed Single.
     */
    fun changeToTrack(index: Int): Single<Unit> {
        Log.debug { "" }
        return toc?.entries?.getOrNull(index)?.let {
            playFromTocEntry(it)
        } ?: errorSingle()
    }

    /**
     * Swaps in a new TOC and metadata while keeping the current entry where it can. If the entry
     * has no counterpart, the book is treated as completed. If there was no entry, or the entry's
     * offline availability changed, a new player is prepared for the same entry at the old
     * position.
     */
    fun updateToc(toc: Toc, metadata: PlaybackMetadata) {
        Log.debug { "" }
        // Captured before anything changes, for albumCompleted.
        val previousPlaybackInfo = mediaPlayer?.value?.playbackStateInfo()
        val currentEntry = currentTocEntry
        // Looks up the current entry's counterpart, with the old TOC as receiver; null means there
        // is none.
        val newEntry = this.toc.findOldEntryFromUpdatedToc(toc, currentEntry)

        this.toc = toc
        this.metadata = metadata

        currentTocEntry = newEntry

        if (newEntry == null) {
            albumCompleted(listener, toc, previousPlaybackInfo)
            return
        }

        if (currentEntry == null || currentEntry.isAvailableOffline != newEntry.isAvailableOffline) {
            Log.debug { "Switching content source, updated TOC entry available offline: ${newEntry.isAvailableOffline}" }

            val currentPlayer: ExoPlayer? = mediaPlayer?.value?.mediaPlayer
            // Reading the old player may throw. Each failure is logged and falls back to position
            // 0 and not playing.
            val playbackPosition: Long = currentPlayer?.runCatching { currentPosition }?.getOrElse { Log.warn(it); null } ?: 0L
            val wasPlaying: Boolean = currentPlayer?.runCatching { isPlaying }?.getOrElse { Log.warn(it); null } ?: false

            // Once the new player is ready, it seeks to the old position and plays only if the old
            // player was playing. The state is sent whether the chain succeeds or fails.
            prepareTocEntry(newEntry)
                .map { seekTo(playbackPosition) }
                .flatMap { if (wasPlaying) play().map { } else Single.just(Unit) }
                .subscribe { _, error ->
                    sendPlaybackStateInfo()
                    if (error == null) {
                        Log.debug { "Switched content source successfully" }
                    } else {
                        Log.warn { "Switching content source failed: $error" }
                    }
                }.ignoreDisposable()
        }
    }

    /**
     * Loads a book without starting playback. An out-of-range entryIndex still stores the TOC,
     * speed and metadata, and succeeds without preparing a player.
     */
    fun prepareAudiobook(
        toc: Toc,
        entryIndex: Int,
        position: Long,
        playbackSpeed: Float,
        metadata: PlaybackMetadata,
    ): Single<Unit> {
        Log.debug { "" }
        this.toc = toc
        this.playbackSpeed = playbackSpeed
        this.metadata = metadata

        val tocEntry = toc.entries.getOrNull(entryIndex)

        return if (tocEntry != null) {
            // The seek is applied once the new player is ready.
            prepareTocEntry(tocEntry).success {
                seekTo(position)
            }.map { }
        } else {
            Single.just(Unit)
        }
    }

    /**
     * Returns the current playback state, or null if no player is ready.
     */
    fun playbackStateInfoSync(): PlaybackStateInfo? {
        return mediaPlayer?.value?.playbackStateInfo()
    }

    /**
     * Stops the old player before prepareTocEntry releases it, then plays the new one.
     */
    private fun playFromTocEntry(tocEntry: TocEntry): Single<Unit> {
        Log.debug { tocEntry.toString() }

        stop()
        return prepareTocEntry(tocEntry)
            .flatMap { play() }
            .map { }
    }

    /**
     * [state] holds an [android.media.session.PlaybackState] state code.
     */
    data class PlaybackStateInfo(
        val currentTocEntryIndex: Int,
        val position: Int,
        val duration: Int,
        val state: Int,
        val speed: Float,
        val guid: Guid?,
    )

    /**
     * Every call goes through the nullable listener field, so events are dropped while no listener
     * is set.
     */
    interface Listener {
        fun onDidUpdatePlaybackState(playbackStateInfo: PlaybackStateInfo)

        fun onTrackDidComplete(completedEntry: TocEntry)

        /**
         * Sent with the finished track's state before the next entry is prepared;
         * onTrackDidComplete follows once that attempt ends, whether it succeeded or failed.
         */
        fun onTrackWillComplete(trackPlaybackStateInfo: PlaybackStateInfo)

        fun onBookDidComplete()

        /**
         * Receives the last known state, which can be null.
         */
        fun onBookWillComplete(previousPlaybackStateInfo: PlaybackStateInfo?)

        fun onPermanentPlayerError(error: Throwable, previousPlaybackState: PlaybackStateInfo?, errorSource: ErrorSource, extraErrorInfo: HashMap<String, String>? = null)

        fun onDidStartBuffering()

        fun onDidEndBuffering(wasPlaying: Boolean)

        /**
         * Called when the player was reset in reaction to an error, and the player is kept running.
         */
        fun onDidResetDueToError(exception: Exception, previousPlaybackState: PlaybackStateInfo?)
    }

    /**
     * PLAYER_SETUP is the value used for preparation failures in this class.
     */
    enum class ErrorSource {
        PLAYER,
        PLAYER_SETUP
    }

    /**
     * Announces completion, stops, then prepares the first entry so the book can be played again.
     * onBookDidComplete is sent after that preparation succeeds, or right away when the TOC is
     * empty.
     */
    private fun albumCompleted(listener: Listener?, toc: Toc, lastKnownPlaybackStateInfo: PlaybackStateInfo?) {
        listener?.onBookWillComplete(lastKnownPlaybackStateInfo)
        stop()
        toc.entries.firstOrNull()?.let {
            prepareTocEntry(it)
                .success {
                    listener?.onBookDidComplete()
                }
        } ?: run {
            listener?.onBookDidComplete()
        }
    }

    /**
     * Releases the player once its subject succeeds, but clears the field at once, so calls made
     * afterwards see no player.
     */
    fun release() {
        Log.debug { "" }
        mediaPlayer?.let { single ->
            single.success {
                it.release()
            }
        }
        mediaPlayer = null
    }

    private fun sendPlaybackStateInfo(playbackStateInfo: PlaybackStateInfo) {
        listener?.onDidUpdatePlaybackState(playbackStateInfo)
    }

    /**
     * Pushes the current state to the listener once a player is available.
     */
    internal fun sendPlaybackStateInfo() {
        playbackStateInfo().success(::sendPlaybackStateInfo)
    }

    /**
     * Asynchronously returns the playback state for the current player.
     */
    fun playbackStateInfo(): Single<PlaybackStateInfo> {
        // A fresh subject turns the player subject into a single state value.
        val singleSubject = SingleSubject.create<PlaybackStateInfo>()
        mediaPlayer?.success {
            singleSubject.onSuccess(it.playbackStateInfo())
        } ?: {
            Log.debug { "Media player not set" }
            singleSubject.onError(Exception())
        }()
        return singleSubject
    }

    /**
     * Also caches the result in lastPlaybackState, so every state read updates the position that
     * errorCallback resumes from.
     */
    internal fun MediaPlayerWrapper.playbackStateInfo(): PlaybackStateInfo {
        // Index is -1 when there is no current entry.
        val index = currentTocEntry?.index ?: -1
        // Order of priority: buffering, then playing, then stopped at position 0, else paused;
        // e.g. not playing at 0 ms is STOPPED, while not playing at 5000 ms is PAUSED.
        val playbackState = if (isBuffering) PlaybackState.STATE_BUFFERING
                            else if (isPlaying) PlaybackState.STATE_PLAYING
                            else if (currentPosition == 0) PlaybackState.STATE_STOPPED
                            else PlaybackState.STATE_PAUSED
        // Speed is reported as 0 unless the player is playing.
        val playbackSpeed = if (isPlaying) (playbackParams?.speed ?: 0f) else 0f

        return PlaybackStateInfo(
            index,
            currentPosition,
            duration,
            playbackState,
            playbackSpeed,
            currentTocEntry?.guid
        ).also {
            lastPlaybackState = it
        }
    }

    /**
     * True only when a TOC with at least one entry is loaded.
     */
    val isPlayable: Boolean
        get() {
           return !toc?.entries.isNullOrEmpty()
        }

    /**
     * Called when the current track finishes. Returns without action when there is no ready
     * player, TOC or entry. It detaches the old listener and then either plays the next entry or
     * completes the book.
     */
    internal fun onPlaybackEnded() {
        val mediaPlayerWrapper = mediaPlayer?.value ?: run {
            Log.error { "No player active." }
            return
        }
        val mediaPlayer = mediaPlayerWrapper.mediaPlayer ?: run {
            Log.error { "No player in wrapper." }
            return
        }
        val localToc = toc ?: return
        val entry = currentTocEntry ?: return
        val nextTocEntry = localToc.nextTocEntry(entry)
        val localListener = listener

        Log.debug { "Current TOC entry: $entry" }
        Log.debug { "Next TOC entry: $nextTocEntry" }
        Log.debug { "Media player duration of current entry (milliseconds): ${mediaPlayer.duration}" }
        Log.debug { "Expected duration (milliseconds): ${entry.duration * 1000}" }
        Log.debug { "Current position (milliseconds): ${mediaPlayer.currentPosition}" }

        // Detached so that the finished player sends no more events while the next entry is set
        // up.
        playerEventListener?.let {
            mediaPlayer.removeListener(it)
        }
        playerEventListener = null

        if (nextTocEntry != null) {
            Log.debug { "Playing next entry" }
            // Read before playFromTocEntry stops and releases this player.
            val state = mediaPlayerWrapper.playbackStateInfo()
            localListener?.onTrackWillComplete(state)
            playFromTocEntry(nextTocEntry).always { _, _ ->
                localListener?.onTrackDidComplete(entry)
            }
        } else {
            Log.debug { "Book completed" }
            val state = mediaPlayerWrapper.playbackStateInfo()
            albumCompleted(localListener, localToc, state)
        }
    }
}
