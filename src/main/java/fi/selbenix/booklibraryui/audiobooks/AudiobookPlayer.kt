/*
 * Drives audiobook playback in a separate service: it connects a MediaBrowserCompat, builds a
 * MediaControllerCompat once connected, and forwards user commands as transport controls or custom
 * actions. Construction registers for analytics progress events, builds the TOC, picks a start
 * position and subscribes to TOC updates. Playback begins only after prepareForPlayback is called
 * and both the controller and the start position exist; the connection, the stored-position read
 * and TOC updates each retry the prepare step. Controller callbacks track the current TOC entry,
 * recompute durations, persist the position and pass events to listeners. invalidate tears
 * everything down, after which guarded commands assert and do nothing.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaMetadata
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.content.edit
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.disposables.Disposable
import java.util.HashMap
import java.util.LinkedHashMap

// Controls playback through AudiobookPlayerService over a media browser connection
class AudiobookPlayer(
    private val library: AudiobookLibrary,
    private val context: Context,
    internal val audiobook: Audiobook,
    private val startAt: Position? = null,
    metadata: PlaybackMetadata
) {
    /**
     * Every method defaults to a no-op, so an implementation overrides only the events it needs.
     */
    interface Listener {
        fun onTocEntry(tocEntry: TocEntry?) = Unit
        fun onMetadataChanged(metadata: MediaMetadataCompat?) = Unit
        fun onPlaybackStateChanged(state: PlaybackStateCompat?) = Unit
        fun onTocUpdated(tocEntry: Toc) = Unit
        fun onPresentationMetadataReceived(toc: Toc) = Unit
        fun onPositionStored(position: Position) = Unit
        fun onUserVisibleError(error: AudiobookPlayerError) = Unit
        fun onConnectionUpdate(available: Boolean, errorReason: PlaybackConnectionMonitor.ErrorReason?) =
            Unit
        fun onPlayerInvalidated() = Unit
        fun onSleepTimerUpdated(sleepTimerTimeRemaining: Long?) = Unit
    }

    val guid: Guid = audiobook.guid

    /**
     * Set only by invalidate and never reset; the guarded commands check it before touching the
     * controller.
     */
    internal var invalidated = false
        private set

    /**
     * Holds the stored playback speed ordinal that playbackSpeed reads and storePlaybackSpeed
     * writes.
     */
    private val preferences: SharedPreferences =
        context.let(AndroidVersionUtils::legacyPreferences)

    private var mediaController: MediaControllerCompat? = null
    private val listeners: MutableSet<Listener> = mutableSetOf()
    /**
     * Carries shouldStartPlayback from prepareForPlayback until the deferred startplayback action
     * is actually sent.
     */
    private var playbackShouldStart: Boolean = true
    /**
     * Marks that playback was requested; it stays true until invalidate, which also uses it to
     * decide whether to store the position and stop.
     */
    private var playerShouldPrepare: Boolean = false
    /**
     * True once startplayback was sent, so later retries from TOC updates or the position read do
     * not send it again.
     */
    private var playerPrepared: Boolean = false
    /**
     * Only a successful connection does any work; suspension and failure are just logged and leave
     * mediaController as it was.
     */
    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            onMediaBrowserConnected()
        }

        override fun onConnectionSuspended() {
            Log.error("")
        }

        override fun onConnectionFailed() {
            Log.error("")
        }
    }

    private val controllerCallback = object : MediaControllerCompat.Callback() {

        // Null metadata gives -1 and leaves the current entry unchanged; otherwise the track
        // number indexes the TOC entries, e.g. 2 selects entries[2], and an out-of-range number
        // sets the entry to null through getOrNull.
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // The track number is stored as a Long, but just convert to Int
            val trackNumber = metadata?.getLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER)?.toInt() ?: -1
            if (trackNumber != -1) {
                currentTocEntry = toc?.entries?.getOrNull(trackNumber)
                listeners { onTocEntry(currentTocEntry) }
            }
            // Runs on every metadata change so the previous and remaining sums follow the new
            // entry.
            updateDurations()
            listeners { this.onMetadataChanged(metadata) }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // The position is persisted before listeners hear of the state, so onPositionStored
            // fires ahead of onPlaybackStateChanged.
            storePlayingPosition(state)
            listeners { this.onPlaybackStateChanged(state) }
        }

        override fun onSessionEvent(event: String?, extras: Bundle?) {
            val exceptionMessage = extras?.getString(
                "exceptionmessage"
            )

            val exceptionClassName = extras?.getString(
                "exceptionclassname"
            )

            // Events other than these two are ignored.
            when (event) {
                "drmerror" -> {
                    // The report is sent first, then listeners get a user-visible error carrying
                    // the service's message or "Unknown error".
                    sendErrorReport(extras, this@AudiobookPlayer, exceptionMessage, exceptionClassName, "Unexpected error from audio player")
                    listeners { onUserVisibleError(AudiobookPlayerError.General(exceptionMessage ?: "Unknown error")) }
                }
                "connectionupdate" -> {
                    // Missing extras count as connected; a present bundle without the key reads as
                    // false, i.e. not connected.
                    val connectionAvailable = extras?.getBoolean("connectionavailable") ?: true
                    var errorReason: PlaybackConnectionMonitor.ErrorReason? = null
                    if (!connectionAvailable) {
                        // The reason is parsed only when disconnected; a name that matches no enum
                        // constant makes valueOf throw, which is logged, and the reason stays
                        // null.
                        extras?.getString("connectionerrorreason")?.let {
                            try {
                                errorReason = PlaybackConnectionMonitor.ErrorReason.valueOf(it)
                            } catch (e: Throwable)  {
                                Log.warn(e)
                            }
                        }
                    }
                    // Copied into a val so the listener lambda captures a fixed value.
                    val reason = errorReason
                    listeners { onConnectionUpdate(connectionAvailable, reason) }
                }
            }
        }

        // Combines fixed fields about this audiobook with an optional serialized map supplied by
        // the service.
        private fun sendErrorReport(extras: Bundle?, player: AudiobookPlayer, exceptionMessage: String?, exceptionClassName: String?, message: String) {
            var extraContext: HashMap<*, *>? = null
            val errorSource = extras?.getString("errorsource")

            try {
                // From API 33 the typed getSerializable is used; older versions use the untyped
                // call with a safe cast, so a value that is not a HashMap becomes null. Any
                // failure is logged and leaves extraContext null.
                if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    extraContext = extras?.getSerializable("extracontext", HashMap::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    extraContext = extras?.getSerializable("extracontext") as? HashMap<*, *>
                }
            } catch (e: Throwable)  {
                Log.warn(e)
            }

            // With map plus, keys in extraContext replace fixed keys of the same name.
            val extraInfo = mapOf(
                "Media GUID" to player.audiobook.guid.toString(),
                "Exception message" to (exceptionMessage ?: "N/A"),
                "Exception class name" to (exceptionClassName ?: "N/A"),
                "Error source" to errorSource
            ) + (extraContext ?: emptyMap())

            // A LinkedHashMap keeps the fixed fields first, in insertion order.
            RichieErrorReporting.sendErrorReport(message, "Extra info", LinkedHashMap(extraInfo))
        }
    }
    private val positionPersister: PlayingPositionPersister = library.playingPositionPersister
    /**
     * Backs setSleepTimer and is cancelled in invalidate.
     */
    private val sleepTimerHandler: TimerHandler = TimerHandler()
    /**
     * Set from generateToc during init, so it is non-null afterwards; replaced on each TOC update.
     */
    internal var toc: Toc? = null
        private set

    /**
     * Chosen from the metadata track number and remapped into the new TOC when the TOC changes.
     */
    internal var currentTocEntry: TocEntry? = null
        private set

    /**
     * Stays null until known; for a stored position it is filled asynchronously, and
     * prepareForPlaybackIfNeeded waits for it.
     */
    private var startPosition: Position? = null

    /**
     * Each analytics progress event persists the current position read from the controller's
     * playback state.
     */
    private val progressEventReceiver = PlayerProgressAnalyticsEventReceiver(audiobook.guid) {
        storePlayingPosition()
    }

    internal val kind: Kind? get() = audiobook.kind

    internal val playbackState: PlaybackStateCompat?
        get() = mediaController?.playbackState

    val isPlaying: Boolean
        get() = playbackState?.state == PlaybackStateCompat.STATE_PLAYING

    /**
     * -1 until updateDurations has run with both a TOC and a current entry; storePlayingPosition
     * then treats non-positive totals as zero progress.
     */
    var totalDuration: Int = -1
        private set

    var previousTocEntriesDuration: Int = -1
        private set

    var remainingTocEntriesDuration: Int = -1
        private set

    /**
     * Replaced when a TOC update carries metadata; its subtype decides under which guid positions
     * are stored.
     */
    internal var metadata: PlaybackMetadata = metadata
        private set
    private val tocUpdateDisposable: Disposable

    /**
     * Connection is asynchronous; connectionCallback finishes the setup when the service answers.
     */
    private val mediaBrowser = MediaBrowserCompat(
        context,
        ComponentName(context, AudiobookPlayerService::class.java),
        connectionCallback,
        null
    )

    init {
        // Balanced by removePlayerAnalyticsEventListener in invalidate.
        library.addPlayerAnalyticsEventListener(progressEventReceiver)
        toc = audiobook.generateToc()
        // An explicit startAt wins; music always starts from the beginning; otherwise the stored
        // position is read, and a missing one becomes the beginning.
        when {
            startAt != null -> startPosition = startAt
            kind == Kind.MUSIC -> startPosition = Position.beginning
            else -> {
                // The callback may run after prepareForPlayback was already requested, so it
                // retries the prepare step itself.
                positionPersister.readStoredPosition(toc!!.guidString) { position ->
                    startPosition = position ?: Position.beginning
                    if (playerShouldPrepare) {
                        prepareForPlaybackIfNeeded()
                    }
                }
            }
        }
        listeners { onPresentationMetadataReceived(toc!!) }
        // onConnected arrives later through connectionCallback, which creates the controller.
        mediaBrowser.connect()
        // Disposed in invalidate; each emission swaps in the new TOC and optional metadata.
        tocUpdateDisposable = audiobook.tocUpdate.subscribeBy(onNext = {
            tocUpdated(it.toc, it.metadata)
        })
    }

    /**
     * The callback is registered before preparing so the metadata and state produced by
     * startplayback reach this player.
     */
    private fun onMediaBrowserConnected() {
        mediaController = MediaControllerCompat(
            context,
            mediaBrowser.sessionToken
        ).also { it.registerCallback(this@AudiobookPlayer.controllerCallback) }
        prepareForPlaybackIfNeeded()
    }

    /**
     * Pauses only while playing; used when the sleep timer expires.
     */
    private fun pause() {
        if (mediaController?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
            mediaController?.transportControls?.pause()
        }
    }

    /**
     * Needs a playback request, no startplayback sent yet and a known start position; e.g. if
     * prepareForPlayback runs before the connection, nothing is sent until onMediaBrowserConnected
     * calls this again.
     */
    private fun prepareForPlaybackIfNeeded() {
        if (playerShouldPrepare && !playerPrepared && (startPosition != null)) {
            prepareForPlaybackAtPosition(startPosition!!, playbackShouldStart)
        }
    }

    /**
     * The ordinal is later used as an index into PlaybackSpeedProvider.speeds by the playbackSpeed
     * getter.
     */
    private fun storePlaybackSpeed(playbackSpeed: PlaybackSpeed) {
        preferences.edit {
            putInt("RichieAudiobooksPlaybackSpeed", playbackSpeed.ordinal)
        }
    }

    /**
     * Iterates a copy, so a listener may add or remove listeners during the callback.
     */
    private fun listeners(what: Listener.() -> Unit) {
        for (listener in listeners.toSet()) {
            listener.what()
        }
    }

    /**
     * Uses the state from the callback when given, else the controller's current one; without an
     * entry, index or state nothing is stored.
     */
    private fun storePlayingPosition(state: PlaybackStateCompat? = null) {
        val currentTocEntry = currentTocEntry ?: return
        val tocEntryIndex = currentTocEntryIndex ?: return
        val playbackState: PlaybackStateCompat = state ?: playbackState ?: return

        if (playbackState.state == PlaybackStateCompat.STATE_BUFFERING
            || playbackState.state == PlaybackStateCompat.STATE_ERROR
            || playbackState.state == PlaybackStateCompat.STATE_NONE
            || playbackState.state == PlaybackStateCompat.STATE_CONNECTING) {
            // Keep the last stored position while buffering, connecting or after an error.
            return
        }

        // Fraction of the whole book, e.g. previous 600, position 30 and total 1200 give (600 +
        // 30) / 1200 = 0.525; a non-positive total gives 0.0.
        val progress = if (totalDuration > 0) (previousTocEntriesDuration + positionInCurrentTocEntry) / totalDuration.toDouble() else 0.0
        val position = Position(
            tocEntryIndex,
            playbackState.position, // milliseconds
            progress
        )
        // Full metadata stores one position per audiobook with the real entry index; PerTrack
        // stores per entry guid with fileIndex 0.
        when (metadata) {
            is PlaybackMetadata.Full -> positionPersister.storePosition(
                guid = audiobook.guid,
                position = position
            )
            is PlaybackMetadata.PerTrack -> positionPersister.storePosition(
                guid = currentTocEntry.guid,
                position = position.copy(fileIndex = 0)
            )
        }
        listeners { onPositionStored(position) }
    }

    private fun tocUpdated(toc: Toc, metadata: PlaybackMetadata?) {
        // The old entry must be looked up against the old TOC, so this happens before toc is
        // replaced.
        val newTocEntry = this@AudiobookPlayer.toc.findOldEntryFromUpdatedToc(
            newToc = toc,
            oldTocEntry = this@AudiobookPlayer.currentTocEntry
        )
        this@AudiobookPlayer.toc = toc
        this@AudiobookPlayer.currentTocEntry = newTocEntry
        metadata?.let { this.metadata = it }
        updateDurations()
        listeners { onTocUpdated(toc) }
        // Retries preparation, since a TOC without a guidString blocks
        // prepareForPlaybackAtPosition.
        prepareForPlaybackIfNeeded()
    }

    /**
     * E.g. durations 100, 200, 300 with the current entry at index 1 give total 600, previous 100
     * and remaining 500, which includes the current entry. If the entry is not in the TOC, indexOf
     * gives -1 and both partial sums become 0.
     */
    private fun updateDurations() {
        val thisToc = toc
        val currentTocEntry = currentTocEntry

        if (thisToc == null
        || currentTocEntry == null) {
            return
        }

        val positionOfCurrentTocEntry = thisToc.indexOf(currentTocEntry)
        totalDuration = thisToc.entries.sumOf(TocEntry::duration)
        previousTocEntriesDuration =
            when {
                positionOfCurrentTocEntry > 0 && thisToc.entries.isNotEmpty() -> {
                    thisToc
                        .entries
                        .subList(
                            fromIndex = 0,
                            toIndex = positionOfCurrentTocEntry
                        )
                        .sumOf(TocEntry::duration)
                }
                else -> 0
            }
        remainingTocEntriesDuration =
            when {
                positionOfCurrentTocEntry >= 0 && thisToc.entries.isNotEmpty() -> {
                    thisToc
                        .entries
                        .subList(
                            fromIndex = positionOfCurrentTocEntry,
                            toIndex = thisToc.entries.size
                        )
                        .sumOf(TocEntry::duration)
                }
                else -> 0
            }
    }

    /**
     * The backing set ignores a listener that was already added.
     */
    internal fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    internal fun fastForward() {
        // Same guard as the other commands: in hard-assertion builds it throws, otherwise it logs
        // with a stack trace and returns. Without a controller, the call is dropped.
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error(Log.LogMessage { "Assertion failure!" })
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }

        mediaController?.transportControls?.fastForward()
    }

    val canStartPlaying: Boolean
        get() {
            if (invalidated) {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error(Log.LogMessage { "Assertion failure!" })
                DebugUtils.printStackTrace(Log.Level.ERROR)
                return false
            }

            // No controller yet means false; only paused or stopped states allow starting.
            val state = mediaController?.playbackState ?: return false
            return state.state == PlaybackStateCompat.STATE_PAUSED
                || state.state == PlaybackStateCompat.STATE_STOPPED
        }

    val currentTocEntryIndex: Int?
        get() = currentTocEntry?.index

    internal val mediaMetadata: MediaMetadataCompat?
        get() = mediaController?.metadata

    fun invalidate(skipStoringPosition: Boolean = false) {
        // No-op if already invalidated. Position storing and stopping apply only after
        // prepareForPlayback() was called.
        if (invalidated) {
            return
        }
        // Captured before playerShouldPrepare is cleared below.
        val wasPreparing = playerShouldPrepare
        // Listeners get this last event and are then dropped, so nothing reaches them afterwards.
        listeners { onPlayerInvalidated() }
        listeners.clear()

        library.removePlayerAnalyticsEventListener(progressEventReceiver)

        playerShouldPrepare = false
        playerPrepared = false
        invalidated = true

        // The position is stored while the controller is still set, because storePlayingPosition
        // reads its playback state.
        if (wasPreparing && !skipStoringPosition) {
            storePlayingPosition()
        }

        if (wasPreparing) {
            mediaController?.transportControls?.stop()
        }
        // After this, controller callbacks no longer reach this player.
        mediaController?.unregisterCallback(controllerCallback)
        mediaController = null
        mediaBrowser.disconnect()
        tocUpdateDisposable.dispose()

        sleepTimerHandler.cancel()
    }

    fun prepareForPlayback(shouldStartPlayback: Boolean) {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error(Log.LogMessage { "Assertion failure!" })
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }

        // Repeated calls are ignored until invalidation, so a later shouldStartPlayback value has
        // no effect.
        if (playerShouldPrepare) { return }

        playerShouldPrepare = true
        playbackShouldStart = shouldStartPlayback

        prepareForPlaybackIfNeeded()
    }

    /**
     * Returns silently without a controller, TOC or TOC guid, leaving playerPrepared false so a
     * later retry can send it. Music always uses the default speed; other kinds use the stored
     * one.
     */
    fun prepareForPlaybackAtPosition(position: Position, shouldStartPlayback: Boolean) {
        val controller = mediaController ?: return
        val thisToc = toc ?: return
        val guid = thisToc.guidString ?: return
        playerPrepared = true
        controller.transportControls.sendCustomAction(
                "startplayback",
                Bundle().apply {
                    putString("guid", guid)
                    putInt("tracknumber", position.fileIndex)
                    putLong("trackposition", position.positionInFile)
                    putBoolean("shouldstartplayback", shouldStartPlayback)
                    putFloat("playbackspeedvalue",
                        if (kind == Kind.MUSIC) {
                            PlaybackSpeedProvider.default.floatValue
                        } else {
                            this@AudiobookPlayer.playbackSpeed.floatValue
                        })
                    // The metadata travels as a Serializable in the action bundle.
                    putSerializable("metadata", metadata)
                }
            )
        // Restored to true after each send.
        playbackShouldStart = true
    }

    internal fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    internal fun rewind() {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error(Log.LogMessage { "Assertion failure!" })
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }

        mediaController?.transportControls?.rewind()
    }

    internal fun seekTo(position: Long) {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error(Log.LogMessage { "Assertion failure!" })
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }

        mediaController?.transportControls?.seekTo(position)
    }

    internal fun selectTocEntry(tocEntry: TocEntry) {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error(Log.LogMessage { "Assertion failure!" })
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }

        // The entry index is passed as the queue item id.
        mediaController?.transportControls?.skipToQueueItem(tocEntry.index.toLong())
    }

    /**
     * The position of the player in the current TOC entry in seconds.
     */
    val positionInCurrentTocEntry: Int
        get() = ((playbackState?.position ?: 0L) / 1000).toInt()

    /**
     * Any running timer is cancelled first; null only cancels. On expiry the player pauses, and
     * each timer update reports the remaining time to listeners.
     */
    internal fun setSleepTimer(timeout: Long?) {
        sleepTimerHandler.cancel()
        timeout?.let {
            sleepTimerHandler.runAfter(
                milliseconds = it,
                block = {
                    pause()
                },
                listener = {
                    listeners {
                        onSleepTimerUpdated(sleepTimerHandler.timeRemaining)
                    }
                }
            )
        }
    }

    internal fun skipToPrevious() {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error(Log.LogMessage { "Assertion failure!" })
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }

        mediaController?.transportControls?.skipToPrevious()
    }

    internal fun skipToNext() {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error(Log.LogMessage { "Assertion failure!" })
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }

        mediaController?.transportControls?.skipToNext()
    }

    fun togglePlay() {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error(Log.LogMessage { "Assertion failure!" })
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }

        // Any state other than playing, including none, leads to play.
        if (mediaController?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
            mediaController?.transportControls?.pause()
        } else {
            mediaController?.transportControls?.play()
        }
    }

    /**
     * Read from preferences on every access, falling back to the default ordinal when nothing is
     * stored.
     */
    internal val playbackSpeed: PlaybackSpeed
        get() = PlaybackSpeedProvider.speeds[
                preferences.getInt(
                        "RichieAudiobooksPlaybackSpeed",
                        PlaybackSpeedProvider.default.ordinal
                )
        ]

    internal fun setPlaybackSpeed(playbackSpeed: PlaybackSpeed) {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error(Log.LogMessage { "Assertion failure!" })
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }

        // Stored first and then read back through the getter, so the service receives the
        // persisted value; without a controller only the preference changes, which the next
        // startplayback uses.
        storePlaybackSpeed(playbackSpeed)
        val bundle = Bundle().apply {
            putFloat("playbackspeedvalue", this@AudiobookPlayer.playbackSpeed.floatValue)
        }
        mediaController?.transportControls?.sendCustomAction("playbackspeed", bundle)
    }
}
