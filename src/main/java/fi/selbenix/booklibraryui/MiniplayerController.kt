/*
 * Drives a miniplayer view from playback state pushed into onPlaybackStateChanged. Each call
 * stores the current player and compares the new state with the last one to decide whether the
 * play/pause icon must change. While playing, a main-looper handler refreshes the remaining time
 * and progress bar once a second until a NONE or UNKNOWN state or stopUpdating cancels it. Clicks
 * route back to the player, to ListeningPositionController, or to the AudioPlayerGateway.
 * applyConfiguration moves the progress bar container to the top or bottom of the layout.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.os.Handler
import android.view.View
import fi.selbenix.booklibraryui.AudioPlayerGateway.StateContainer
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.DurationFormatter
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener.State
import fi.selbenix.booklibraryui.controllers.ListeningPositionController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed

class MiniplayerController(
    private val binding: BooklibraryuiMiniplayerBinding
) {
    data class Config(
        val progressBarPosition: ProgressBarPosition
    ) {
        enum class ProgressBarPosition {
            TOP, BOTTOM
        }

        companion object {
            fun default(): Config = Config(
                progressBarPosition = ProgressBarPosition.BOTTOM
            )
        }
    }

    /**
     * All refreshes are posted here, so removeCallbacksAndMessages(null) cancels every pending one
     * at once.
     */
    private var progressUpdateHandler: Handler = AndroidVersionUtils.mainLooperHandler()
    /**
     * Stays null until the first state arrives, so until then the click handlers do nothing, and
     * play/pause only logs a warning.
     */
    private var audiobookPlayer: AudiobookPlayer? = null
    private var lastState: State? = null
    /**
     * Falls back to false when the view has no resources.
     */
    private val showTrackTitle = binding.root.resources?.getBoolean(
        R.bool.booklibraryui_show_track_title_in_miniplayer
    ) ?: false

    init {
        binding.root.setOnClickListener { onDidClickMiniplayer() }
        binding.booklibraryuiMiniplayerPlayPause.setOnClickListener { onDidClickPlayPause() }
        binding.booklibraryuiMiniplayerClose.setOnClickListener { onDidClickClose() }
    }

    /**
     * Playback goes through ListeningPositionController only when a book library exists and the
     * view's context is an Activity; otherwise it just toggles the player.
     */
    private fun checkPosition(player: AudiobookPlayer) {
        val bookLibrary = Provider.bookLibrary.get()
        if (bookLibrary == null) {
            player.togglePlay()
            return
        }

        val context = binding.root.context
        if (context !is Activity) {
            player.togglePlay()
            return
        }

        ListeningPositionController(bookLibrary).play(context, player)
    }

    private fun getAudioPlayerGateway(): AudioPlayerGateway? {
        val bookLibraryController = Provider.bookLibraryController.get()
        return bookLibraryController?.audioPlayerGateway
    }

    /**
     * Remaining time is remainingTocEntriesDuration minus positionInCurrentTocEntry. For example,
     * 600 and 120 show 480, and the bar's progress is previous plus 120 out of totalDuration. With
     * no player every value is 0, so 0 is shown; a negative result hides both views.
     */
    private fun updateProgress(scheduleUpdate: Boolean) {
        val audiobookPlayer = audiobookPlayer
        val remainingTocEntriesDuration = audiobookPlayer?.remainingTocEntriesDuration ?: 0
        val positionInCurrentTocEntry = audiobookPlayer?.positionInCurrentTocEntry ?: 0
        val duration = audiobookPlayer?.totalDuration ?: 0
        val previous = audiobookPlayer?.previousTocEntriesDuration ?: 0
        val remaining = remainingTocEntriesDuration - positionInCurrentTocEntry
        if (remaining >= 0) {
            binding.booklibraryuiMiniplayerRemaining.text =
                DurationFormatter.formatSeconds(remaining)
            binding.booklibraryuiMiniplayerRemaining.visibility = View.VISIBLE

            binding.booklibraryuiMiniplayerProgressBar.max = duration
            binding.booklibraryuiMiniplayerProgressBar.progress = previous + positionInCurrentTocEntry
            binding.booklibraryuiMiniplayerProgressBar.visibility = View.VISIBLE
        } else {
            binding.booklibraryuiMiniplayerRemaining.visibility = View.GONE
            binding.booklibraryuiMiniplayerProgressBar.visibility = View.INVISIBLE
        }

        if (scheduleUpdate) {
            // Clearing before posting keeps a single refresh loop even when PLAYING states arrive
            // repeatedly.
            progressUpdateHandler.removeCallbacksAndMessages(null)
            progressUpdateHandler.postDelayed(1000) { updateProgress(scheduleUpdate) }
        }
    }

    private fun hideMiniplayer() {
        binding.root.visibility = View.GONE
    }

    @Suppress("LongParameterList")
    private fun updateViews(state: State, didChange: Boolean, scheduleUpdate: Boolean) {
        // Only PLAYING makes the view visible; other states keep the current visibility, so a
        // hidden miniplayer stays hidden.
        binding.root.visibility =
            if (state == State.PLAYING) {
                View.VISIBLE
            } else {
                binding.root.visibility
            }
        binding.root.bringToFront()

        // The album title is used when there is no track title or showTrackTitle is false.
        binding.booklibraryuiMiniplayerTitle.text = state.trackTitle.let {
            when (it) {
                null -> state.albumTitle
                else -> if (showTrackTitle) it else null
            } ?: state.albumTitle
        }

        // The icon is reset only when the state differs from the previous call's.
        if (didChange) {
            if (state == State.PLAYING) {
                binding.booklibraryuiMiniplayerPlayPause.setImageResource(
                    R.drawable.booklibraryui_miniplayer_pause_button
                )
            } else {
                binding.booklibraryuiMiniplayerPlayPause.setImageResource(
                    R.drawable.booklibraryui_miniplayer_play_button
                )
            }
        }

        updateProgress(scheduleUpdate)
    }

    private fun onDidClickMiniplayer() {
        Log.debug { "" }

        audiobookPlayer?.guid?.let { getAudioPlayerGateway()?.openPlayer(it) }
    }

    private fun onDidClickPlayPause() {
        Log.debug { "" }

        val player = audiobookPlayer
        if (player == null) {
            Log.warn { "No audiobook player attached." }
            return
        }

        // Starting playback goes through the position check; pausing toggles directly.
        if (player.canStartPlaying) {
            checkPosition(player)
        } else {
            player.togglePlay()
        }
    }

    private fun onDidClickClose() {
        Log.debug { "" }

        // A playing book is paused before the gateway closes its miniplayers.
        audiobookPlayer?.let { player ->
            if (player.isPlaying) {
                player.togglePlay()
            }
            getAudioPlayerGateway()?.closeMiniplayers(player)
        }
    }

    fun applyConfiguration(config: Config) {
        val progressBarContainer = binding.booklibraryuiMiniplayerProgressBarContainer

        // The container is detached first so it can be re-added without still having a parent;
        // index 0 puts it first, and no index appends it last.
        binding.booklibraryuiMiniplayer.removeView(binding.booklibraryuiMiniplayerProgressBarContainer)

        when (config.progressBarPosition) {
            Config.ProgressBarPosition.TOP ->
                binding.booklibraryuiMiniplayer.addView(progressBarContainer, 0)
            Config.ProgressBarPosition.BOTTOM ->
                binding.booklibraryuiMiniplayer.addView(progressBarContainer)
        }
    }

    fun onPlaybackStateChanged(stateContainer: StateContainer) {
        audiobookPlayer = stateContainer.audiobookPlayer

        val state = stateContainer.state
        // The first state always counts as a change because lastState starts as null.
        val didChange = lastState != state
        lastState = state

        when (state) {
            // Only PLAYING starts the once-a-second refresh; PAUSED and STOPPED refresh the views
            // once.
            State.PLAYING -> updateViews(state, didChange, true)
            State.PAUSED -> updateViews(state, didChange, false)
            State.STOPPED -> updateViews(state, didChange, false)
            State.NONE -> {
                progressUpdateHandler.removeCallbacksAndMessages(null)
                hideMiniplayer()
            }
            // The views stay as they are; only the pending refreshes are cancelled.
            State.UNKNOWN -> {
                Log.warn { "Unknown state received" }
                progressUpdateHandler.removeCallbacksAndMessages(null)
            }
        }
    }

    /**
     * Cancels any pending progress refresh; a later PLAYING state starts it again.
     */
    fun stopUpdating() {
        progressUpdateHandler.removeCallbacksAndMessages(null)
    }
}
