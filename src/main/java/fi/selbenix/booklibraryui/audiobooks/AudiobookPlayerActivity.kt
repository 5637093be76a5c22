/*
 * Full-screen player for a single audiobook or music item. onCreate resolves the intent's guid to
 * an audiobook and asks the library for an AudiobookPlayer. It then registers
 * audiobookPlayerListener, whose callbacks drive every later UI change: buttons, seek bar, cover,
 * TOC drawer, sleep timer and the connection warning. setupUi wires the controls once a Toc
 * exists, either directly in onCreate or later from onPresentationMetadataReceived. Positions the
 * player reports are kept in latestStoredPosition and saved with the instance state. Any startup
 * failure sets isInvalidStartState and finishes, and later lifecycle methods check that flag
 * before touching audiobookPlayer.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.PlaybackConnectionMonitor.ErrorReason
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.ActivityAudiobookPlayerBinding
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.disposables.CompositeDisposable
import java.io.File

/**
 * Implements SeekListener so the AudioSeekBarController built in setupUi can report user seeks
 * back through onSeek.
 */
class AudiobookPlayerActivity : AppCompatActivity(), AudioSeekBarController.SeekListener {
    /**
     * Assigned only when onCreate gets past the guid and audiobook checks. Reading it before then
     * throws, which is why onResume and onDestroy test isInvalidStartState first.
     */
    private lateinit var audiobookPlayer: AudiobookPlayer
    private lateinit var binding: ActivityAudiobookPlayerBinding
    private var audioSeekBarController: AudioSeekBarController? = null
    private var speedSelectionPresenter: SpeedSelectionPresenter? = null
    internal var sleepTimerPresenter: SleepTimerPresenter? = null
    /**
     * True only on a fresh start with no saved position. Its value is passed to prepareForPlayback
     * on every onResume.
     */
    private var shouldStartPlaybackInOnResume = false
    /**
     * Set only by invalidStartState. Once true, the listener was never registered and onResume
     * does nothing.
     */
    private var isInvalidStartState = false
    /**
     * Holds the cover-image and color subscriptions made in setupUi and setCoverImages. They are
     * all disposed together in onDestroy.
     */
    private val disposeBag = CompositeDisposable()
    internal var tocViewManager: TocViewManager? = null
    /**
     * Last position reported through onPositionStored, or the one restored from saved state.
     * onSaveInstanceState writes it back under START_POSITION_KEY.
     */
    internal var latestStoredPosition: Position? = null
    private var syncedAudioPositionController: SyncedAudioPositionController? = null

    /**
     * Receives overall progress from the seek bar controller and mirrors it in the TOC header. It
     * is a no-op until setupUi has created tocViewManager.
     */
    private val totalProgressListener = object : AudioSeekBarController.TotalProgressListener {
        override fun onUpdate(startTimeMs: Int, totalDurationMs: Int) {
            tocViewManager?.updateProgressHeader(startTimeMs, totalDurationMs)
        }
    }

    private val coverImageStore = Provider.coverImageStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAudiobookPlayerBinding.inflate(LayoutInflater.from(this))

        setContentView(binding.root)

        // Each of the checks below ends in invalidStartState and an early return, leaving
        // audiobookPlayer unassigned.
        val guidString = intent.getStringExtra(GUID_KEY)
        if (guidString == null) {
            invalidStartState("No guid in intent")

            return
        }

        val guid = Guid.newGuid(guidString)
        if (guid == null) {
            invalidStartState("Invalid guid: $guidString")

            return
        }

        val audiobookLibrary = Provider.audiobookLibrary.get()
        val audiobook = audiobookLibrary?.audiobook(guid)
        if (audiobookLibrary == null || audiobook == null) {
            invalidStartState("Could not get audiobook with guid: $guid")

            return
        }

        // Present only when the activity is being recreated and a position was saved earlier.
        val latestSavedStoredPosition =
            savedInstanceState?.let {
                BundleCompat.getParcelable(savedInstanceState, START_POSITION_KEY, Position::class.java)
            }
        latestStoredPosition = latestSavedStoredPosition

        // A restored position means this is a recreation rather than a new launch, so false is
        // passed to prepareForPlayback.
        shouldStartPlaybackInOnResume = latestSavedStoredPosition == null

        // A saved position takes precedence over the intent's start position. Both can be null,
        // and that null is passed to the library as is.
        val startPositionFromIntent =
            latestSavedStoredPosition ?: IntentCompat.getParcelableExtra(intent, START_POSITION_KEY, Position::class.java)
        val playbackMetadata =
            IntentCompat.getSerializableExtra(intent, METADATA_KEY, PlaybackMetadata::class.java)
        audiobookPlayer = audiobookLibrary.audiobookPlayer(audiobook, startPositionFromIntent, playbackMetadata)

        // Here audiobookPlayer is already assigned, but the flag is still set. As a result,
        // onDestroy skips removeListener for a listener that was never added.
        if (audiobookPlayer.invalidated) {
            invalidStartState("Player has been invalidated for audiobook with guid: $guid")

            return
        }

        this.syncedAudioPositionController = audiobookLibrary.syncedAudioPositionController

        // Registered before the initial setup below, so changes reported from now on reach the UI.
        audiobookPlayer.addListener(audiobookPlayerListener)

        // Without a Toc the UI stays unwired until onPresentationMetadataReceived calls setupUi.
        val toc = audiobookPlayer.toc
        if (toc != null) {
            setupUi(toc)
            // Calls the listener directly with the player's current metadata and state so the
            // controls show them at once instead of waiting for the next change.
            audiobookPlayerListener.onMetadataChanged(audiobookPlayer.mediaMetadata)
            audiobookPlayerListener.onPlaybackStateChanged(audiobookPlayer.playbackState)
        }
    }

    override fun onDestroy() {
        // The listener was only added when startup succeeded, so removal is skipped otherwise.
        if (!isInvalidStartState) {
            audiobookPlayer.removeListener(audiobookPlayerListener)
        }

        tocViewManager?.onDestroy()
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        if (isInvalidStartState) {
            return
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC

        audiobookPlayer.prepareForPlayback(shouldStartPlaybackInOnResume)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is written when no position has been stored yet. A recreated activity then falls
        // back to the intent's start position and passes true to prepareForPlayback.
        latestStoredPosition?.let {
            outState.putParcelable(START_POSITION_KEY, it)
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * Every callback only updates views or forwards to the presenters and managers created in
     * setupUi. The null-safe calls make updates that arrive before setupUi a no-op for those
     * parts.
     */
    private val audiobookPlayerListener = object : AudiobookPlayer.Listener {
        override fun onTocUpdated(toc: Toc) {
            tocViewManager?.setToc(toc)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Log.debug { "$metadata" }

            updateSeekBarAndProgressBar()
            updateCover()
        }

        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
            Log.verbose { "$playbackState" }

            adjustPlaybackButtonStates(playbackState)
            updateSeekBarAndProgressBar()
        }

        override fun onPositionStored(storedPosition: Position) {
            latestStoredPosition = storedPosition
        }

        // setupUi can run both here and in onCreate. Each run builds new controllers and
        // presenters and adds another colorsUpdated subscription to disposeBag.
        override fun onPresentationMetadataReceived(toc: Toc) {
            setupUi(toc)
        }

        override fun onTocEntry(tocEntry: TocEntry?) {
            tocViewManager?.selectEntry(tocEntry)
        }

        override fun onSleepTimerUpdated(millis: Long?) {
            sleepTimerPresenter?.updateSleepTimer(millis)
        }

        override fun onUserVisibleError(error: AudiobookPlayerError) {
            // The message is the generic playback error text plus the exception message in
            // parentheses after a blank line. AudiobookPlayerError.General is the only branch
            // here.
            val errorMessage = when (error) {
                is AudiobookPlayerError.General -> "\n\n(${error.exceptionMessage})"
            }
            AlertDialog.Builder(this@AudiobookPlayerActivity)
                .setTitle(R.string.audiobooks_alert_playback_error_title)
                .setMessage(getString(R.string.audiobooks_alert_playback_error_message) + errorMessage)
                .setPositiveButton(R.string.ok) { _, _ -> }
                .create()
                .show()
        }

        // Closes the screen once the player reports it can no longer be used.
        override fun onPlayerInvalidated() {
            finish()
        }

        override fun onConnectionUpdate(isAvailable: Boolean, reason: ErrorReason?) {
            Log.debug { "Connection available: $isAvailable, reason: $reason" }

            updateConnectionWarning(isAvailable, reason)
        }
    }

    /**
     * The seek bar works in Int milliseconds, while the player takes a Long.
     */
    override fun onSeek(progressMSec: Int) {
        audiobookPlayer.seekTo(progressMSec.toLong())
    }

    /**
     * Before the first layout pass the container has a height of 0, so sizing is deferred to the
     * first global layout with a nonzero height. The listener removes itself so the sizing runs
     * only once.
     */
    private fun adjustCoverBounds(imageSize: IntSize) {
        if (binding.audiobooksCoverContainer.height > 0) {
            adjustBounds(imageSize)

            return
        }

        val onGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (binding.audiobooksCoverContainer.height > 0) {
                    binding.audiobooksCoverContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    adjustBounds(imageSize)

                    return
                }
            }
        }
        binding.audiobooksCoverContainer.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    private fun adjustBounds(size: IntSize) {
        val imageWidth = size.width
        val imageHeight = size.height
        val containerValues = Pair(binding.audiobooksCoverContainer.width, binding.audiobooksCoverContainer.height)

        // Fits the image inside the container while keeping its aspect ratio. Example: a 1000x500
        // image (ratio 2) in a 600x900 container (ratio 0.67) gets width 600 and height
        // 600/1000*500 = 300. A 500x1000 image in the same container takes the else branch: height
        // 900, width 900/1000*500 = 450.
        if (imageWidth.toFloat() / imageHeight > containerValues.first.toFloat() / containerValues.second) {
            binding.audiobooksCoverImage.layoutParams.width = containerValues.first
            binding.audiobooksCoverImage.layoutParams.height = (containerValues.first.toFloat() / imageWidth * imageHeight).toInt()
        } else {
            binding.audiobooksCoverImage.layoutParams.width = (containerValues.second.toFloat() / imageHeight * imageWidth).toInt()
            binding.audiobooksCoverImage.layoutParams.height = containerValues.second
        }
        binding.audiobooksCoverImage.requestLayout()
    }

    @SuppressLint("SwitchIntDef")
    internal fun adjustPlaybackButtonStates(playbackState: PlaybackStateCompat?) {
        val state = playbackState?.state
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            Log.verbose(::playingLogMessage)

            binding.audiobooksPlayPauseButton.setImageResource(R.drawable.audiobooks_pause)
            binding.audiobooksRewindButton.isEnabled = true
            binding.audiobooksForwardButton.isEnabled = true
        } else if (state == PlaybackStateCompat.STATE_ERROR) {
            Log.verbose(::errorLogMessage)

            binding.audiobooksPlayPauseButton.setImageResource(R.drawable.audiobooks_play_arrow)
            binding.audiobooksRewindButton.isEnabled = false
            binding.audiobooksForwardButton.isEnabled = false
        } else if (state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_CONNECTING ||
            state == null
        ) {
            // The play/pause icon is left as it is, so the last known icon stays visible while the
            // player connects or buffers.
            Log.verbose { "Disabling skip buttons, let the play button be what it is: state ${playbackState?.state}" }

            binding.audiobooksRewindButton.isEnabled = false
            binding.audiobooksForwardButton.isEnabled = false
        } else {
            Log.verbose { "Enabling skip buttons: state $state" }

            binding.audiobooksPlayPauseButton.setImageResource(R.drawable.audiobooks_play_arrow)
            binding.audiobooksRewindButton.isEnabled = true
            binding.audiobooksForwardButton.isEnabled = true
        }
    }

    private fun playingLogMessage() =
        "Playing, enabling skip buttons"

    private fun errorLogMessage() =
        "Error, disabling skip buttons but enabling play"

    /**
     * Last cover shown. setCoverImages compares new results against it to avoid reloading and
     * re-blurring the same file.
     */
    private var latestCoverImageFile: CoverImageFile? = null

    /**
     * Starts playback from the play button. Without a synced position controller it toggles play
     * directly; otherwise it hands the player and this activity to the controller's play.
     */
    private fun checkPosition() {
        val positionController = syncedAudioPositionController

        if (positionController == null) {
            audiobookPlayer.togglePlay()
            return
        }

        positionController.play(this, audiobookPlayer)
    }

    private fun getHideTocIfOnlyOneTrack() = resources.getBoolean(R.bool.audiobooks_hide_toc_if_only_one_track)
    private fun getHideTrackTitleIfOnlyTrack() = resources.getBoolean(R.bool.audiobooks_hide_track_title_if_only_track)

    private fun isPlayingMusic() = audiobookPlayer.kind == Kind.MUSIC

    /**
     * Logs the reason, flags the invalid state for the lifecycle methods, and closes the activity.
     */
    private fun invalidStartState(logMessage: String) {
        Log.error { logMessage }
        isInvalidStartState = true

        finish()
    }

    /**
     * When the blur result is null, the blurred background views are left as they were.
     */
    private fun setBlurredCover(file: File) {
        Blur.blurImage(this, file) { blurredCover ->
            if (blurredCover != null) {
                onBlurredCover(blurredCover)
            }
        }
    }

    private fun onBlurredCover(blurredCover: Bitmap) {
        binding.audiobooksBlurredCover.visibility = View.VISIBLE
        binding.audiobooksCoverGradient.visibility = View.VISIBLE
        binding.audiobooksBlurredCover.setImageBitmap(blurredCover)
    }

    /**
     * Does nothing when no cover image store is available. The first lambda handles errors by
     * showing the missing-cover image and hiding the blurred background.
     */
    private fun setCoverImages(toc: Toc) {
        val store = coverImageStore.get() ?: return

        store.imageFileFromToc(toc, audiobookPlayer.currentTocEntry)
            .subscribeBy(
                {
                    binding.audiobooksCoverImage.setImageResource(R.drawable.audiobooks_missing_cover)

                    binding.audiobooksBlurredCover.visibility = View.INVISIBLE
                    binding.audiobooksCoverGradient.visibility = View.INVISIBLE
                },
                { imageFile ->
                    if (imageFile == latestCoverImageFile) {
                        return@subscribeBy
                    }

                    // Loads the cover, sizes it to the container and starts the asynchronous blur.
                    // The file is then remembered, so a repeated emission of an equal file is
                    // ignored.
                    binding.audiobooksCoverImage.setImageURI(Uri.fromFile(imageFile.file))
                    adjustCoverBounds(imageFile.size)
                    setBlurredCover(imageFile.file)

                    latestCoverImageFile = imageFile
                },
            ).disposeIn(disposeBag)
    }

    /**
     * Wires every control for the given Toc. The author and title come from the argument, but the
     * TOC list itself is taken from audiobookPlayer.toc.
     */
    internal fun setupUi(toc: Toc) {
        binding.audiobooksCloseButton.setOnClickListener { finish() }
        setCoverImages(toc)

        binding.audiobooksAuthorLabel.text = toc.info.author
        binding.audiobooksBookTitleLabel.text = toc.info.title

        // Seek events come back through onSeek on this activity, and total progress goes to
        // totalProgressListener.
        audioSeekBarController = AudioSeekBarController(
            binding.audiobooksPositionSeekBar,
            this,
            totalProgressListener,
            binding.audiobooksSeekBarPositionLabel,
            binding.audiobooksSeekBarRemainingLabel,
            binding.audiobooksSeekBarTotalTimeRemainingLabel,
        )

        if (!isPlayingMusic()) {
            // Audio speed adjustment should only be available for spoken word: books, talks...
            binding.audiobooksSpeedButton.visibility = View.VISIBLE
            binding.audiobooksSpeedButton.text = audiobookPlayer.playbackSpeed.stringValue

            val inflater = LayoutInflater.from(this)
            // After a speed is chosen, the label is read back from the player rather than from the
            // chosen value.
            speedSelectionPresenter = SpeedSelectionPresenter(inflater) { updatedPlaybackSpeed ->
                audiobookPlayer.setPlaybackSpeed(updatedPlaybackSpeed)
                binding.audiobooksSpeedButton.text = audiobookPlayer.playbackSpeed.stringValue
            }
            binding.audiobooksSpeedButton.setOnClickListener {
                speedSelectionPresenter?.openSpeedSelectionDialog(this)
            }
        } else {
            binding.audiobooksSpeedButton.visibility = View.GONE
        }

        // Selecting an entry in the TOC drawer moves playback there through selectTocEntry.
        tocViewManager = TocViewManager(binding) { entry ->
            Log.debug { "Selected TOC entry: $entry" }

            audiobookPlayer.selectTocEntry(entry)
        }

        audiobookPlayer.toc?.let {
            tocViewManager?.setToc(it)
        }

        // With the resource flag set and exactly one entry, the TOC button is hidden and gets no
        // click listener.
        if (getHideTocIfOnlyOneTrack() && toc.entries.size == 1) {
            binding.audiobooksTocButton.visibility = View.GONE
        } else {
            binding.audiobooksTocButton.visibility = View.VISIBLE
            binding.audiobooksTocButton.setOnClickListener {
                tocViewManager?.apply {
                    if (isDrawerOpen()) {
                        closeDrawer()
                    } else {
                        openDrawer(audiobookPlayer.currentTocEntry)
                    }
                }
            }
        }

        // canStartPlaying sends the press through checkPosition and the synced position
        // controller. In every other case the press simply toggles the player.
        binding.audiobooksPlayPauseButton.setOnClickListener {
            if (audiobookPlayer.canStartPlaying) {
                checkPosition()
            } else {
                audiobookPlayer.togglePlay()
            }
        }
        binding.audiobooksRewindButton.setOnClickListener { audiobookPlayer.rewind() }
        binding.audiobooksForwardButton.setOnClickListener { audiobookPlayer.fastForward() }
        binding.audiobooksSkipPreviousButton.setOnClickListener { audiobookPlayer.skipToPrevious() }
        binding.audiobooksSkipNextButton.setOnClickListener { audiobookPlayer.skipToNext() }

        val inflater = LayoutInflater.from(this)
        // Colors are applied once here and again on every ColorProvider.colorsUpdated emission
        // subscribed below.
        sleepTimerPresenter = SleepTimerPresenter(inflater, binding, ::onSleepTimerSet).apply { updateColors() }
        binding.audiobooksSleepTimerIconButton.setOnClickListener {
            sleepTimerPresenter?.openSleepTimerDialog(this)
        }

        // Music replaces rewind and forward with previous and next track. The narrower default
        // minimum width is still used for the controls.
        if (isPlayingMusic()) {
            binding.audiobooksRewindButton.visibility = View.GONE
            binding.audiobooksForwardButton.visibility = View.GONE

            binding.audiobooksSkipPreviousButton.visibility = View.VISIBLE
            binding.audiobooksSkipNextButton.visibility = View.VISIBLE
            adjustPlayControls(enableSkipButton = false)
        } else {
            binding.audiobooksRewindButton.visibility = View.VISIBLE
            binding.audiobooksForwardButton.visibility = View.VISIBLE

            // Spoken content with one entry or none has no track to skip to, so the skip buttons
            // are hidden.
            if (toc.entries.size <= 1) {
                binding.audiobooksSkipPreviousButton.visibility = View.GONE
                binding.audiobooksSkipNextButton.visibility = View.GONE

                adjustPlayControls(enableSkipButton = false)
            } else {
                binding.audiobooksSkipPreviousButton.visibility = View.VISIBLE
                binding.audiobooksSkipNextButton.visibility = View.VISIBLE
                adjustPlayControls(enableSkipButton = true)
            }
        }

        ColorProvider.colorsUpdated.subscribeBy(
            onNext = {
                sleepTimerPresenter?.updateColors()
            },
        ).disposeIn(disposeBag)

        // Pads the content and TOC view by the system bar insets and shifts the TOC header below
        // the status bar. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            with(binding.container) {
                setPadding(paddingLeft, systemBars.top, paddingRight, systemBars.bottom)
            }

            with(binding.audiobooksTocHeader) {
                val marginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
                marginLayoutParams.topMargin = systemBars.top
                layoutParams = marginLayoutParams
            }

            with(binding.audiobooksTocView) {
                setPadding(paddingLeft, paddingTop, paddingRight, systemBars.bottom)
            }

            insets
        }
    }

    /**
     * Applies the same minimum width to every child of the play controls row. The wider dimension
     * is used only when the skip buttons are shown for multi-entry spoken content.
     */
    private fun adjustPlayControls(enableSkipButton: Boolean) {
        val width: Int
        if (enableSkipButton) {
            width = resources.getDimension(R.dimen.audiobooksPlayControlsMinWidthWithSkipButtons).toInt()
        } else {
            width = resources.getDimension(R.dimen.audiobooksPlayControlsMinWidthDefault).toInt()
        }
        for (view in binding.audiobooksPlayControlsContainer.children) {
            view.minimumWidth = width
        }
    }

    /**
     * A null value cancels the timer. Either way the value is passed on to the player, which
     * reports back through onSleepTimerUpdated.
     */
    private fun onSleepTimerSet(millis: Long?) {
        if (millis != null) {
            Log.debug { "sleep timer set to $millis milliseconds" }
        } else {
            Log.debug(::sleepTimerCancelledMessage)
        }

        audiobookPlayer.setSleepTimer(millis)
    }

    private fun sleepTimerCancelledMessage() =
        "sleep timer cancelled"

    /**
     * Hides the warning when the connection is available. Otherwise it sets the label and shows
     * it: NO_NETWORK gets its own text, and NETWORK_ERROR, NONE or a missing reason share the
     * generic network error text.
     */
    internal fun updateConnectionWarning(isAvailable: Boolean, reason: ErrorReason?) {
        binding.audiobooksNoConnectionContainer.visibility =
            if (isAvailable) {
                View.GONE
            } else {
                binding.audiobooksNoConnectionLabel.text =
                    when (reason) {
                        ErrorReason.NO_NETWORK -> getString(R.string.audiobooksNoConnection)
                        ErrorReason.NETWORK_ERROR, ErrorReason.NONE, null -> getString(R.string.audiobooksNetworkError)
                    }
                View.VISIBLE
            }
    }

    /**
     * Does nothing until the player has a Toc.
     */
    internal fun updateCover() {
        val toc = audiobookPlayer.toc ?: return
        setCoverImages(toc)
    }

    /**
     * Feeds the seek bar the current state, the track duration, and the durations of earlier and
     * later TOC entries. It then updates the TOC progress and the track title label.
     */
    internal fun updateSeekBarAndProgressBar() {
        val playbackState = audiobookPlayer.playbackState

        val mediaMetadata = audiobookPlayer.mediaMetadata
        // Falls back to a duration of 0 when the player has no metadata yet.
        val mediaDuration = mediaMetadata?.let {
            it.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
        } ?: 0L

        audioSeekBarController?.playbackStateChanged(
            playbackState,
            mediaDuration,
            audiobookPlayer.previousTocEntriesDuration,
            audiobookPlayer.remainingTocEntriesDuration,
        )

        val entry = audiobookPlayer.currentTocEntry

        tocViewManager?.updateProgress(playbackState, entry)

        // Display the title of the currently active table of contents entry in the UI.
        // Some books have a single track and the track title is the same as the book title.
        // In that case the track label may be hidden.

        val isSingleTrack =
            audiobookPlayer.toc?.let { (it.entries.size == 1) } ?: false

        // Hides the label for a single-entry book whose entry title equals the book title,
        // provided the resource flag allows it. When both entry and Toc are missing, their null
        // titles compare equal, but isSingleTrack is then false.
        if (entry?.title == audiobookPlayer.toc?.info?.title && isSingleTrack &&
            getHideTrackTitleIfOnlyTrack()
        ) {
            hideTrackTitle()

            return
        }

        // Needs a non-blank title and a non-null index. For music the label shows a one-based
        // track number, so index 0 is shown as track 1. The return inside these inline lets exits
        // the whole method, skipping the final hideTrackTitle.
        entry?.title?.ifNotNullOrBlank()?.let { title ->
            entry.index?.toInt()?.let { position ->
                binding.audiobooksTrackTitleLabel.text =
                    if (audiobookPlayer.kind == Kind.MUSIC) {
                        resources.getString(R.string.audiobooksTrackTitle, position + 1, title)
                    } else {
                        title
                    }

                binding.audiobooksTrackTitleLabel.visibility = View.VISIBLE

                return
            }
        }

        hideTrackTitle()
    }

    private fun hideTrackTitle() {
        // INVISIBLE rather than GONE, so the label keeps its space in the layout.
        binding.audiobooksTrackTitleLabel.visibility = View.INVISIBLE
    }

    companion object {
        /**
         * Intent and bundle keys. START_POSITION_KEY is used both for the intent extra and for the
         * saved instance state.
         */
        private const val GUID_KEY = "guid"
        private const val START_POSITION_KEY = "audio_start_position_key"
        private const val METADATA_KEY = "metadata"
    }
}
