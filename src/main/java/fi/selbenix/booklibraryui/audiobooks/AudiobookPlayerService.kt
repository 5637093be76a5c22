/*
 * Runs audiobook and music playback as a media browser service. It owns a media session whose
 * callbacks, along with notification intents, drive play, pause, seek, skip and custom actions on
 * an AudiobookAudioPlayer. The player reports back through a listener, and each report becomes a
 * media session playback state and metadata, an analytics event and, while the session is active,
 * a rebuilt notification. A one-second handler posts progress events while playing, and the last
 * state pushed is kept so a stop can still send a final event. A book must be loaded by the
 * "startplayback" custom action before play does anything, and network errors park the service
 * until the connection returns and it plays again.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import fi.selbenix.booklibraryui.NotificationUtils
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.audio.AudioPlayerFocusManager
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.always
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.success
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.common.utils.postDelayed
import io.reactivex.Single
import io.reactivex.disposables.Disposable

import java.util.HashMap

import kotlin.system.exitProcess

class AudiobookPlayerService : MediaBrowserServiceCompat() {

    /**
     * Taken from the clock at creation and truncated to Int, so each service instance uses its own
     * id for startForeground, notify and cancel.
     */
    private val notificationId = System.currentTimeMillis().toInt()
    /**
     * Read through get() where it is used, and a null result skips building any notification.
     */
    private val playingNotificationBuilder = Provider.playingNotificationBuilder

    /**
     * Set when a book is started and cleared again by stop.
     */
    private var notificationManager: NotificationManager? = null
    /**
     * Carries the one-second progress loop. Each path that ends playback clears its queue with
     * removeCallbacksAndMessages(null), so no stale progress event fires afterwards.
     */
    private var continuousPositionEventHandler: Handler = AndroidVersionUtils.currentLooperHandler()

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var audioPlayer: AudiobookAudioPlayer
    private lateinit var audioFocusManager: AudioPlayerFocusManager
    private lateinit var playbackConnectionMonitor: PlaybackConnectionMonitor

    /**
     * Created per book in startPlayback with that book's GUID string. Until then every analytics
     * call is skipped through the safe call.
     */
    private var analyticsEventBroadcaster: PlayerAnalyticsEventBroadcaster? = null

    /**
     * TOC of the loaded book. play refuses to start while it is null, and tocUpdated compares its
     * guidString to drop updates meant for other books.
     */
    private var currentToc: Toc? = null
    private var currentMetadata: PlaybackMetadata? = null

    /**
     * The state last passed to setPlaybackState. Progress events compare against it to decide
     * whether the session needs a new state, and the permanent ended event reads it and then
     * clears it.
     */
    private var latestPlaybackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo? = null

    private var connectionDisposable: Disposable? = null
    /**
     * Subscription waiting for the network after a network-type player error. Disposing it, as
     * every user action does, cancels the automatic replay.
     */
    private var connectionErrorDisposable: Disposable? = null
    private var notificationDisposable: Disposable? = null
    private var tocUpdateDisposable: Disposable? = null
    /**
     * Set when play asked the system for a foreground start. The next notification must then go
     * through startForeground instead of notify, and stop satisfies the start itself if no
     * notification arrived.
     */
    private var waitingForStartForeground = false


    // region Lifecycle
    override fun onCreate() {
        super.onCreate()
        Log.debug { "" }

        // The skip length comes from a resource integer and is handed to the player, which uses it
        // for skipForward and skipBackward.
        audioPlayer = AudiobookAudioPlayer(
            context = this,
            skipDurationSeconds = resources.getInteger(R.integer.audiobooks_skip_duration),
        )

        mediaSession = MediaSessionCompat(this, "AudiobookPlayerService")
        mediaSession.setCallback(mediaSessionCallback)

        // The advertised actions are fixed here. setPlaybackState reuses this same builder, so
        // afterwards only state, position, speed and extras change.
        stateBuilder = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_FAST_FORWARD or
                PlaybackStateCompat.ACTION_REWIND or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            )
        mediaSession.setPlaybackState(stateBuilder.build())
        // Publishing the session token lets browser clients connect to this session.
        sessionToken = mediaSession.sessionToken
        // The listener is attached before any playback can start, because player callbacks drive
        // session state, metadata and foreground changes.
        audioPlayer.listener = audioPlayerListener
        audioFocusManager = audiobookPlayerFocusManager()
        playbackConnectionMonitor = PlaybackConnectionMonitor(
            NetworkStateProvider(
                context = this,
                monitorConnectionState = true,
            )
        )

        // Each time the monitor reports the connection available, clients get a connectionupdate
        // session event with connectionavailable true. A false value sends nothing.
        connectionDisposable = playbackConnectionMonitor.connectionListener.subscribeBy { available ->
            if (available) {
                sendConnectionIsAvailableEvent()
            }
        }
    }

    override fun onDestroy() {
        Log.debug { "" }
        tocUpdateDisposable?.dispose()
        audioPlayer.release()
        mediaSession.setMediaButtonReceiver(null)
        mediaSession.release()
        // The same per-instance id is used, so only this service's notification is removed. The
        // manager is null if no book was ever started.
        notificationManager?.cancel(notificationId)
        connectionErrorDisposable?.dispose()
        connectionErrorDisposable = null
        connectionDisposable?.dispose()
        connectionDisposable = null
        notificationDisposable?.dispose()
        notificationDisposable = null
        playbackConnectionMonitor.onDestroy()
        super.onDestroy()
    }

    /**
     * Swiping the app away stops playback, sending the final analytics event and leaving the
     * foreground, and then ends the whole process with exit code 0.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        stop()
        exitProcess(0)
    }

    /**
     * Notification buttons arrive as intents whose action maps to a NotificationAction, and any
     * other or missing action goes to MediaButtonReceiver for the session. These notification
     * paths call play, pause, rewind and forward directly, so unlike session callbacks they do not
     * cancel a pending wait for the network.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (NotificationAction.fromString(intent?.action)) {
            NotificationAction.PLAY -> play()
            NotificationAction.PAUSE -> pause()
            NotificationAction.REWIND -> rewind()
            NotificationAction.FORWARD -> forward()
            null -> MediaButtonReceiver.handleIntent(mediaSession, intent)
        }

        return super.onStartCommand(intent, flags, startId)
    }
    // endregion


    // region MediaBrowserServiceCompat
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        // A fixed root id lets any client connect, and there is nothing to browse under it.
        return BrowserRoot("audiobooks_empty_root_id", null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>,
    ) {
        Log.debug("Parent id: $parentId")

        // The root id gets a null result and every other id gets an empty list.
        if (parentId == "audiobooks_empty_root_id") {
            result.sendResult(null)
            return
        }
        result.sendResult(mutableListOf())
    }
    // endregion


    // region Playing Control Methods
    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {
        // Every session callback is wrapped in a UserAction and sent to userInteractionFunnel, so
        // each one first cancels any replay queued after a network error.
        override fun onCustomAction(action: String?, extras: Bundle?) {
            userInteractionFunnel(UserAction.CustomAction(action, extras))
        }

        override fun onFastForward() {
            userInteractionFunnel(UserAction.FastForward)
        }

        override fun onPause() {
            userInteractionFunnel(UserAction.Pause)
        }

        override fun onPlay() {
            userInteractionFunnel(UserAction.Play)
        }

        override fun onRewind() {
            userInteractionFunnel(UserAction.Rewind)
        }

        override fun onSeekTo(pos: Long) {
            userInteractionFunnel(UserAction.SeekTo(pos))
        }

        override fun onSkipToNext() {
            userInteractionFunnel(UserAction.SkipToNext)
        }

        override fun onSkipToPrevious() {
            userInteractionFunnel(UserAction.SkipToPrevious)
        }

        override fun onSkipToQueueItem(id: Long) {
            userInteractionFunnel(UserAction.SkipToQueueItem(id))
        }

        override fun onStop() {
            userInteractionFunnel(UserAction.Stop)
        }
    }

    /**
     * Returns true as soon as a TOC is loaded and audio focus is granted, without waiting for the
     * player. Session activation, the noisy receiver, events and the notification follow only
     * after the player's play succeeds. False means nothing happened, because no book is prepared
     * or focus was denied.
     */
    internal fun play(): Boolean {
        val toc = currentToc

        if (toc != null && audioFocusManager.requestAudioFocus()) {
            audioPlayer.play().success { playbackStateInfo ->
                mediaSession.isActive = true

                becomingNoisyReceiver.register()
                sendPlaybackStartedEvent()
                // Passing true also drops any pending wait-for-connection replay, since playback
                // is running again.
                sendConnectionIsAvailableEvent(true)
                updateMetadata()

                // The service starts itself as a foreground service. From Android 12 (S) the
                // system may refuse this while the app is in the background, and then
                // startedForeground is false, so buildNotification shows the notification with
                // notify instead of startForeground.
                val serviceIntent = Intent(this@AudiobookPlayerService, AudiobookPlayerService::class.java)
                val startedForeground = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        ContextCompat.startForegroundService(this@AudiobookPlayerService, serviceIntent)
                        true
                    } catch (ex: ForegroundServiceStartNotAllowedException) {
                        Log.debug { "Cannot start service in background." }
                        false
                    }
                } else {
                    ContextCompat.startForegroundService(this@AudiobookPlayerService, serviceIntent)
                    true
                }
                buildNotification(
                    toc = toc,
                    playbackStateInfo = playbackStateInfo,
                    isPlaying = true,
                    startingForeground = startedForeground,
                )
            }
            return true
        }

        return false
    }

    /**
     * abandonFocus false lets a caller pause while keeping audio focus. The noisy receiver, the
     * ended event and the foreground change happen only after the player confirms the pause.
     */
    internal fun pause(abandonFocus: Boolean = true) {
        if (abandonFocus) audioFocusManager.abandonAudioFocus()
        audioPlayer.pause()
            .success {
                becomingNoisyReceiver.unregister()
                sendPlaybackEndedEvent()
                AndroidVersionUtils.stopForegroundCompat(this@AudiobookPlayerService, false)
            }
    }

    /**
     * The permanent ended event runs first, while latestPlaybackStateInfo still holds the last
     * state. It also sets the session state to STATE_NONE and clears the saved state and the
     * progress loop.
     */
    private fun stop() {
        audioFocusManager.abandonAudioFocus()
        sendPlaybackEndedPermanentlyEvent()
        audioPlayer.stop()
        mediaSession.isActive = false
        becomingNoisyReceiver.unregister()
        // A pending foreground start has to be satisfied before the service stops
        if (waitingForStartForeground) {
            startForeground(
                notificationId,
                playingNotificationBuilder.get()?.dummyNotificationForServiceStop(this),
            )
        }
        stopSelf()

        AndroidVersionUtils.stopForegroundCompat(this@AudiobookPlayerService, true)
        notificationManager?.cancel(notificationId)
        // Once cleared, notification updates do nothing until startplayback runs again.
        notificationManager = null
    }

    /**
     * Brackets the jump with an ended event at the old position and a started event at the new
     * one, so analytics see two separate listening spans.
     */
    private fun seekTo(progress: Long) {
        sendPlaybackEndedEvent()
        audioPlayer.seekTo(progress).success {
            sendPlaybackStartedEvent()
        }
    }

    /**
     * Uses the same ended-then-started bracketing as seekTo, around a backward skip of the
     * configured length.
     */
    private fun rewind() {
        sendPlaybackEndedEvent()
        audioPlayer.skipBackward().success {
            sendPlaybackStartedEvent()
        }
    }

    private fun forward() {
        sendPlaybackEndedEvent()
        audioPlayer.skipForward().success {
            sendPlaybackStartedEvent()
        }
    }

    /**
     * For music, a position of 3500 ms restarts the track with seekTo(0), while 1500 ms moves to
     * the previous track. Audiobooks always move to the previous entry.
     */
    private fun skipToPrevious() {
        playbackStateInfo().success { playbackStateInfo ->
            // When playing music at least 2000 ms into the track, restart it instead of skipping back
            if (isPlayingMusic() && playbackStateInfo.position >= 2000) {
                seekTo(0)
            } else {
                skipCurrentTrackWithOffset(-1)
            }
        }
    }

    /**
     * The current state is pushed first so the track-will-change event carries the old track. If
     * reading the state fails, the track still changes, only without that event. Both branches
     * attach onNewTrack through always.
     */
    private fun changeToTrack(tocEntryIndex: Int) {
        updatePlaybackState().subscribeBy(
            onSuccess = {
                onTrackWillChange(it)
                audioPlayer.changeToTrack(tocEntryIndex).always { _, _ ->
                    onNewTrack()
                }
            },
            onError = {
                audioPlayer.changeToTrack(tocEntryIndex).always { _, _ ->
                    onNewTrack()
                }
            },
        )
    }

    /**
     * False when no TOC is loaded or its info is null, so the audiobook analytics calls are used
     * by default.
     */
    private fun isPlayingMusic(): Boolean {
        return currentToc?.info?.isMusic ?: false
    }

    private fun skipToNext() {
        skipCurrentTrackWithOffset(1)
    }

    /**
     * At index 0 with offset -1 the sum is -1, which is coerced to 0, so skipping back on the
     * first track reloads track 0. The will-change event is sent only after the switch succeeds,
     * but it uses the state read before the switch, so it still names the old track.
     */
    private fun skipCurrentTrackWithOffset(offset: Int) {
        updatePlaybackState().success { playbackStateInfo ->
            // Never go below the first track
            val tocEntryIndex = (playbackStateInfo.currentTocEntryIndex + offset).coerceIn(0, Int.MAX_VALUE)

            audioPlayer.changeToTrack(tocEntryIndex)
                .success {
                    onTrackWillChange(playbackStateInfo)
                    onNewTrack()
                }
        }
    }

    /**
     * Custom actions without extras are ignored. The class loader is set so the serializable
     * metadata read in startPlayback can be deserialized.
     */
    private fun customAction(action: String?, extras: Bundle?) {
        if (extras == null) return
        extras.classLoader = classLoader
        when (action) {
            "playbackspeed" -> {
                val speed = extras.getFloat("playbackspeedvalue")
                audioPlayer.setPlaybackSpeed(speed).success {
                    updatePlaybackState()
                }
            }
            "startplayback" -> startPlayback(extras)
        }
    }

    /**
     * Loads a book from the extras. A missing GUID, metadata, library, parsed GUID, audiobook or
     * TOC is logged, reported and aborts the load before currentToc or any subscription changes.
     */
    private fun startPlayback(extras: Bundle) {
        // Whatever was playing gets its ended event synchronously, before the new book replaces
        // it.
        val prevPlaybackStateInfo = audioPlayer.playbackStateInfoSync()
        if (prevPlaybackStateInfo != null) {
            sendPlaybackEndedEvent(prevPlaybackStateInfo)
        }

        fun error(message: String, guid: String) {
            Log.error { message }
            RichieErrorReporting.sendErrorReport(message, "Extra info", mapOf("GUID" to guid))
        }

        val guid = extras.getString("guid") ?: run {
            error("Could not get GUID when starting playback for book", "unknown")
            return
        }

        // Bundle getters return 0, 0L, 0f and false for absent keys. Missing values therefore mean
        // the first entry, position 0, speed 0f and no automatic playback.
        val tocEntryIndex = extras.getInt("tracknumber")
        val tocEntryPosition = extras.getLong("trackposition")
        val playbackSpeed = extras.getFloat("playbackspeedvalue")
        val shouldPlay = extras.getBoolean("shouldstartplayback")

        val incomingMetadata =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getSerializable("metadata", PlaybackMetadata::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.getSerializable("metadata") as? PlaybackMetadata
            }
                ?: run {
                    error("Could not get metadata when starting playback for book", guid)
                    return
                }

        val library = getAudiobookLibrary() ?: run {
            error("Could not get library when starting playback for book", guid)
            return
        }

        val audiobookGuid = Guid.newGuid(guid) ?: run {
            error("Could not create guid when starting playback for book", guid)
            return
        }

        val audiobook = library.audiobook(audiobookGuid) ?: run {
            error("Could not get audiobook when starting playback for book", audiobookGuid.toString())
            return
        }

        val incomingLatestToc = audiobook.latestToc ?: run {
            error("Could not get TOC when starting playback for book", audiobookGuid.toString())
            return
        }

        // The previous book's TOC subscription is dropped so only this book's updates reach
        // tocUpdated.
        tocUpdateDisposable?.dispose()
        tocUpdateDisposable = audiobook.tocUpdate.subscribeBy { tocUpdate ->
            tocUpdated(audiobookGuid, tocUpdate.toc, tocUpdate.metadata)
        }

        // The notification manager and the analytics broadcaster exist only from here on, so
        // notifications and analytics are skipped until a book has been started.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        analyticsEventBroadcaster = PlayerAnalyticsEventBroadcaster(this, guid)

        currentToc = incomingLatestToc
        currentMetadata = incomingMetadata
        audioPlayer.prepareAudiobook(
            incomingLatestToc,
            tocEntryIndex,
            tocEntryPosition,
            playbackSpeed,
            incomingMetadata,
        ).success {
            // play is tried only after the player is prepared, because it needs currentToc and a
            // prepared track.
            if (shouldPlay) {
                play()
            }
        }
    }

    /**
     * Updates whose GUID differs from the loaded TOC's guidString are dropped. A null newMetadata
     * keeps the current metadata.
     */
    private fun tocUpdated(
        guid: Guid,
        newToc: Toc,
        newMetadata: PlaybackMetadata?,
    ) {
        val oldGuid = currentToc?.guidString
        if (oldGuid != guid.toString()) {
            return
        }

        currentToc = newToc
        if (newMetadata != null) {
            currentMetadata = newMetadata
        }

        audioPlayer.updateToc(newToc, currentMetadata!!)
    }
    // endregion


    // region Telling UI about the state
    private fun userInteractionFunnel(action: UserAction) {
        Log.debug { action.toString() }
        connectionErrorDisposable?.dispose()
        connectionErrorDisposable = null
        playbackConnectionMonitor.stopWaitingForConnection()

        when (action) {
            is UserAction.Play -> play()
            is UserAction.Stop -> stop()
            is UserAction.Pause -> pause()
            is UserAction.SkipToPrevious -> skipToPrevious()
            is UserAction.Rewind -> rewind()
            is UserAction.SkipToNext -> skipToNext()
            is UserAction.FastForward -> forward()
            is UserAction.SeekTo -> {
                seekTo(action.position)
            }
            is UserAction.CustomAction -> customAction(action.action, action.extras)
            is UserAction.SkipToQueueItem -> {
                // Queue item ids are used directly as TOC entry indexes. toInt keeps only the low
                // 32 bits of the Long.
                changeToTrack(action.id.toInt())
            }
        }
    }

    private val audioPlayerListener = object : AudiobookAudioPlayer.Listener {
        // At book end, focus is released and the notification removed. The service stops itself
        // only when the player reports it is no longer playable.
        override fun onBookDidComplete() {
            audioFocusManager.abandonAudioFocus()
            mediaSession.isActive = false
            updatePlaybackState(AudiobookPlayerStateContext.BOOK_DID_COMPLETE)
            updateMetadata()
            AndroidVersionUtils.stopForegroundCompat(this@AudiobookPlayerService, true)
            notificationManager?.cancel(notificationId)

            if (!audioPlayer.isPlayable) {
                stop()
            }
        }

        // Fired before the book ends, so the ended event still carries the last position and the
        // BOOK_WILL_COMPLETE context.
        override fun onBookWillComplete(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo?) {
            sendPlaybackEndedEvent(playbackStateInfo, AudiobookPlayerStateContext.BOOK_WILL_COMPLETE)
        }

        // Analytics resume only when buffering ended with playback actually restarted.
        override fun onDidEndBuffering(playbackStarted: Boolean) {
            if (playbackStarted) {
                sendPlaybackStartedEvent()
            }
        }

        // The state is copied as STATE_PAUSED, so the ended event and the session show a paused
        // player. With a null state, only the progress loop stops.
        override fun onDidResetDueToError(
            e: Exception,
            playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo?,
        ) {
            continuousPositionEventHandler.removeCallbacksAndMessages(null)

            val playbackEndedPlaybackStateInfo = playbackStateInfo?.let {
                it.copy(state = PlaybackStateCompat.STATE_PAUSED)
            }

            playbackEndedPlaybackStateInfo?.let {
                sendPlaybackEndedEvent(it)
            }
        }

        // Buffering counts as ended listening time, and onDidEndBuffering starts it again.
        override fun onDidStartBuffering() {
            sendPlaybackEndedEvent()
        }

        // Player state changes go straight to session state, notification and metadata, without
        // any analytics event.
        override fun onDidUpdatePlaybackState(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo) {
            setPlaybackState(playbackStateInfo)
            setMetadata(playbackStateInfo)
        }

        // The error is handed to waitForConnectionOrSendError, which may queue a replay. In every
        // case the service then releases focus, stops listening for noisy audio and leaves the
        // foreground.
        override fun onPermanentPlayerError(
            exception: Throwable,
            playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo?,
            errorSource: AudiobookAudioPlayer.ErrorSource,
            extraContext: HashMap<String, String>?,
        ) {
            RichieErrorReporting.addBreadcrumb("Got permanent error")
            waitForConnectionOrSendError(
                throwable = exception,
                source = errorSource,
                extraContext = extraContext,
            )

            continuousPositionEventHandler.removeCallbacksAndMessages(null)
            audioFocusManager.abandonAudioFocus()
            becomingNoisyReceiver.unregister()
            AndroidVersionUtils.stopForegroundCompat(this@AudiobookPlayerService, false)

            playbackStateInfo?.let {
                setPlaybackState(it)
                setMetadata(it)
                sendPlaybackEndedEvent(it)
            }
        }

        // The next entry is not used here. onNewTrack reads the state from the player instead.
        override fun onTrackDidComplete(nextTocEntry: TocEntry) {
            onNewTrack()
        }

        override fun onTrackWillComplete(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo) {
            onTrackWillChange(playbackStateInfo)
        }
    }

    private fun audiobookPlayerFocusManager(): AudioPlayerFocusManager {
        return AudioPlayerFocusManager(
            context = this,
            listener = AudioFocusManagerListener(this),
        )
    }

    /**
     * Sends the started event with TRACK_DID_CHANGE, then the metadata, which carries the new
     * track number.
     */
    private fun onNewTrack() {
        sendPlaybackStartedEvent(AudiobookPlayerStateContext.TRACK_DID_CHANGE)
        updateMetadata()
    }

    private fun onTrackWillChange(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo) {
        sendPlaybackEndedEvent(playbackStateInfo, AudiobookPlayerStateContext.TRACK_WILL_CHANGE)
    }

    /**
     * With no state given, the player's current state is fetched first. Music reports a per-track
     * end with the track GUID. Audiobooks report the position and add the GUID only for PerTrack
     * metadata. The progress loop stops, and any context is put on the session state.
     */
    private fun sendPlaybackEndedEvent(
        playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo? = null,
        playbackStateContext: AudiobookPlayerStateContext? = null,
    ) {
        fun sendEvent(
            inputPlaybackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo,
            inputPlaybackStateContext: AudiobookPlayerStateContext?,
        ) {
            if (isPlayingMusic()) {
                analyticsEventBroadcaster?.sendTrackPlaybackEnded(
                    inputPlaybackStateInfo.guid?.toString(),
                    inputPlaybackStateInfo.position
                )
            } else {
                analyticsEventBroadcaster?.sendPlaybackEnded(
                    inputPlaybackStateInfo.position,
                    inputPlaybackStateInfo.guid
                        ?.takeIf { currentMetadata is PlaybackMetadata.PerTrack }
                        ?.toString(),
                )
            }

            continuousPositionEventHandler.removeCallbacksAndMessages(null)
            setPlaybackState(inputPlaybackStateInfo, statecontext = inputPlaybackStateContext)
        }

        if (playbackStateInfo != null) {
            sendEvent(playbackStateInfo, playbackStateContext)
        } else {
            playbackStateInfo().success {
                sendEvent(it, playbackStateContext)
            }
        }
    }

    /**
     * Works from the saved state rather than the player, because stop calls it just before
     * stopping the player. With no saved state, only a warning is logged.
     */
    private fun sendPlaybackEndedPermanentlyEvent() {
        val savedPlaybackStateInfo = latestPlaybackStateInfo ?: run {
            Log.warn {
                "No saved playback state info"
            }
            return
        }
        setPlaybackState(savedPlaybackStateInfo.copy(state = PlaybackStateCompat.STATE_NONE))
        analyticsEventBroadcaster?.sendPlaybackEnded(
            savedPlaybackStateInfo.position,
            savedPlaybackStateInfo.guid
                ?.takeIf { currentMetadata is PlaybackMetadata.PerTrack }
                ?.toString(),
        )
        latestPlaybackStateInfo = null
        continuousPositionEventHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs from the one-second loop and reschedules itself through updatePositionEventHandler, so
     * progress events continue until something clears the handler.
     */
    private fun sendPlaybackProgressEvent() {
        playbackStateInfo().success { playbackStateInfo ->
            if (isPlayingMusic()) {
                analyticsEventBroadcaster?.sendTrackPlaybackProgress(
                    playbackStateInfo.guid?.toString(),
                    playbackStateInfo.position,
                )
            } else {
                analyticsEventBroadcaster?.sendPlaybackProgress(
                    playbackStateInfo.position,
                    playbackStateInfo.guid
                        ?.takeIf { currentMetadata is PlaybackMetadata.PerTrack }
                        ?.toString(),
                )
            }

            updatePositionEventHandler()
            // The session state is pushed, without a notification rebuild, only when state, track,
            // speed or duration differ from the saved state. A position change alone, such as
            // 10000 to 11000 ms, is not pushed.
            if (playbackStateInfo.state != latestPlaybackStateInfo?.state ||
                latestPlaybackStateInfo?.currentTocEntryIndex != playbackStateInfo.currentTocEntryIndex ||
                playbackStateInfo.speed != latestPlaybackStateInfo?.speed ||
                playbackStateInfo.duration != latestPlaybackStateInfo?.duration
            ) {
                setPlaybackState(playbackStateInfo, false)
            }
        }
    }

    /**
     * Starts the progress loop, so the first progress event comes about one second after the
     * start.
     */
    private fun sendPlaybackStartedEvent(
        playbackStateContext: AudiobookPlayerStateContext? = null,
    ) {
        playbackStateInfo().success { playbackStateInfo ->
            if (isPlayingMusic()) {
                analyticsEventBroadcaster?.sendTrackPlaybackStarted(
                    playbackStateInfo.guid?.toString(),
                    playbackStateInfo.position,
                )
            } else {
                analyticsEventBroadcaster?.sendPlaybackStarted(
                    playbackStateInfo.position,
                    playbackStateInfo.guid
                        ?.takeIf { currentMetadata is PlaybackMetadata.PerTrack }
                        ?.toString(),
                )
            }

            updatePositionEventHandler()
            setPlaybackState(playbackStateInfo, statecontext = playbackStateContext)
        }
    }

    /**
     * clearError true also cancels the wait-for-connection replay.
     */
    private fun sendConnectionIsAvailableEvent(clearError: Boolean = false) {
        if (clearError) {
            connectionErrorDisposable?.dispose()
            connectionErrorDisposable = null
        }
        sendSessionEvent("connectionupdate", Bundle().apply {
            putBoolean("connectionavailable", true)
        })
    }

    /**
     * Error message, exception class, error source and extra context are added to the caller's
     * extras bundle. The errorsource and extracontext keys are always put, as null when not given.
     */
    private fun sendSessionEvent(
        event: String,
        extras: Bundle,
        throwable: Throwable? = null,
        errorSource: String? = null,
        extraContext: HashMap<String, String>? = null,
    ) {
        mediaSession.sendSessionEvent(event, extras.apply {
            throwable?.run {
                putString("exceptionmessage", message ?: "no message in exception")
                putString("exceptionclassname", this::class.java.name)
            }
            putString("errorsource", errorSource)
            putSerializable("extracontext", extraContext)
        })
    }

    /**
     * Only the newest notification subscription is kept. While a foreground start is pending, the
     * first emitted notification goes to startForeground and clears the flag. Later ones go to
     * notify after configureNotificationChannel.
     */
    private fun buildNotification(
        toc: Toc,
        playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo,
        isPlaying: Boolean,
        startingForeground: Boolean,
    ) {
        if (startingForeground) {
            waitingForStartForeground = true
        }
        val builder = playingNotificationBuilder.get() ?: return

        // An index past the TOC's entries gives a null entry rather than an exception.
        val entry = toc.entries.getOrNull(playbackStateInfo.currentTocEntryIndex)
        notificationDisposable?.dispose()
        notificationDisposable = builder.notification(this, toc, entry, mediaSession, isPlaying)
            .subscribeBy(
                onNext = { notification: Notification ->
                    if (waitingForStartForeground) {
                        startForeground(notificationId, notification)
                        waitingForStartForeground = false
                    } else {
                        NotificationUtils.configureNotificationChannel(this@AudiobookPlayerService)
                        notificationManager?.notify(notificationId, notification)
                    }
                }
            )
    }

    private fun updateMetadata() {
        playbackStateInfo().success { playbackStateInfo ->
            setMetadata(playbackStateInfo)
        }
    }

    /**
     * Title and author come from the loaded TOC. The track number is the TOC entry index as is, so
     * the first entry is 0.
     */
    private fun setMetadata(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo) {
        val metadata = with(MediaMetadataCompat.Builder()) {
            putText(MediaMetadataCompat.METADATA_KEY_ARTIST, currentToc?.info?.author)
            putText(MediaMetadataCompat.METADATA_KEY_TITLE, currentToc?.info?.title)
            putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playbackStateInfo.duration.toLong())
            putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, playbackStateInfo.currentTocEntryIndex.toLong())
            build()
        }
        mediaSession.setMetadata(metadata)
    }

    /**
     * Created once in onCreate with the supported actions, and setPlaybackState relies on it being
     * set.
     */
    private lateinit var stateBuilder: PlaybackStateCompat.Builder
    /**
     * Each push also records latestPlaybackStateInfo, which progress events and the final stop
     * event read.
     */
    private fun setPlaybackState(
        playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo,
        updateNotification: Boolean = true,
        statecontext: AudiobookPlayerStateContext? = null,
    ) {
        var builder = stateBuilder
        builder.setState(
            playbackStateInfo.state,
            playbackStateInfo.position.toLong(),
            playbackStateInfo.speed,
        )

        // Clients see a context such as TRACK_WILL_CHANGE only on the one state that carried it,
        // because the shared builder would otherwise keep it.
        statecontext?.let {
            val bundle = Bundle()
            bundle.putParcelable("statecontext", statecontext)
            builder.setExtras(bundle)
        } ?:run {
            // Clear previously set extras
            builder.setExtras(null)
        }

        mediaSession.setPlaybackState(builder.build())
        if (updateNotification) {
            updateNotification(playbackStateInfo)
        }
        latestPlaybackStateInfo = playbackStateInfo
    }

    /**
     * Notifications are rebuilt only while the session is active and a TOC is loaded. They are
     * skipped when the state belongs to another track than the player's current entry, such as a
     * will-change state for track 3 after the player has moved to 4.
     */
    private fun updateNotification(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo) {
        if (mediaSession.isActive &&
            currentToc != null && (
                audioPlayer.currentTocEntry == null || audioPlayer.currentTocEntry?.index == playbackStateInfo.currentTocEntryIndex
            )
        ) {
            buildNotification(
                toc = currentToc!!,
                playbackStateInfo = playbackStateInfo,
                isPlaying = playbackStateInfo.state == PlaybackStateCompat.STATE_PLAYING,
                startingForeground = false,
            )
        }
    }

    /**
     * Pushes the player's state to the session with the given context and returns the same Single,
     * so callers can chain on the state.
     */
    private fun updatePlaybackState(
        playbackStateContext: AudiobookPlayerStateContext? = null,
    ): Single<AudiobookAudioPlayer.PlaybackStateInfo> {
        return playbackStateInfo().success { buildResult ->
            setPlaybackState(buildResult, statecontext = playbackStateContext)
        }
    }

    internal fun playbackStateInfo(): Single<AudiobookAudioPlayer.PlaybackStateInfo> {
        return audioPlayer.playbackStateInfo()
    }

    /**
     * Clearing first keeps at most one pending progress event, however many times playback starts.
     */
    private fun updatePositionEventHandler() {
        continuousPositionEventHandler.run {
            removeCallbacksAndMessages(null)
            postDelayed(1000) {
                sendPlaybackProgressEvent()
            }
        }
    }

    /**
     * Only NO_NETWORK and NETWORK_ERROR start a wait, and when the connection returns play runs
     * again. A newer wait replaces an older one. Any other reason is sent as a drmerror session
     * event.
     */
    private fun waitForConnectionOrSendError(
        throwable: Throwable,
        source: AudiobookAudioPlayer.ErrorSource,
        extraContext: HashMap<String, String>?,
    ) {
        val errorSource = when (source) {
            AudiobookAudioPlayer.ErrorSource.PLAYER -> "Player"
            AudiobookAudioPlayer.ErrorSource.PLAYER_SETUP -> "Player setup"
        }

        val errorReason = playbackConnectionMonitor.errorReason(throwable)
        when (errorReason) {
            PlaybackConnectionMonitor.ErrorReason.NO_NETWORK,
            PlaybackConnectionMonitor.ErrorReason.NETWORK_ERROR -> {
                RichieErrorReporting.addBreadcrumb("Determined to be network error, waiting for connection: $errorReason")
                connectionErrorDisposable?.dispose()
                connectionErrorDisposable = playbackConnectionMonitor.waitForConnection()
                    .subscribeBy {
                        connectionErrorDisposable = null
                        play()
                    }
                sendSessionEvent(
                    "connectionupdate",
                    Bundle().apply {
                        putBoolean("connectionavailable", false)
                        putString("connectionerrorreason", errorReason.name)
                    },
                    throwable,
                    errorSource,
                    extraContext,
                )
            }
            else -> {
                RichieErrorReporting.addBreadcrumb("Error is determined to be permanent")
                sendSessionEvent("drmerror", Bundle(), throwable, errorSource, extraContext)
            }
        }
    }

    /**
     * Listens for ACTION_AUDIO_BECOMING_NOISY, for example headphones being unplugged, and pauses
     * then. The isRegistered flag turns repeated register or unregister calls into no-ops.
     */
    private val becomingNoisyReceiver = object : BroadcastReceiver() {
        private var isRegistered = false
        override fun onReceive(context: Context?, intent: Intent?) {
            pause()
        }

        fun register() {
            if (!isRegistered) {
                registerReceiver(this, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                isRegistered = true
            }
        }

        fun unregister() {
            if (isRegistered) {
                unregisterReceiver(this)
                isRegistered = false
            }
        }
    }
    // endregion


    private fun getAudiobookLibrary(): AudiobookLibrary? =
        Provider.audiobookLibrary.get()
}
