/*
 * Adapts AudiobookPlayer.Listener callbacks into PlayerEventListener reports. Only playback state
 * changes and player invalidation are forwarded; every other callback is a no-op. The state method
 * turns a media-session playback state into a PlayerEventListener.State. It labels that state with
 * the book title, the current chapter title and any state context read from the state's extras.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Build
import android.os.Parcelable
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

public class AudiobookPlayerListener(
    private val audiobookPlayer: AudiobookPlayer,
    private val playerEventListener: PlayerEventListener
) : AudiobookPlayer.Listener {
    /**
     * For example, extras carrying TRACK_WILL_CHANGE with an underlying STATE_PLAYING yield
     * STOPPED, not PLAYING.
     */
    private fun state(playbackState: PlaybackStateCompat?): PlayerEventListener.State {
        val extras = playbackState?.extras
        // The context is null when there is no state, no extras, or the stored value is not an
        // AudiobookPlayerStateContext, because the cast before API 33 is a safe cast.
        val stateContext: AudiobookPlayerStateContext? = if (extras != null) {
            // The typed getParcelable overload is only available from API 33 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable("statecontext", AudiobookPlayerStateContext::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.getParcelable<Parcelable>("statecontext") as? AudiobookPlayerStateContext
            }
        } else {
            null
        }

        // A null context is never in this list, so it falls through to the raw state mapping.
        val playerState: PlayerEventListener.State = if (stateContext in listOf(
                AudiobookPlayerStateContext.TRACK_WILL_CHANGE,
                AudiobookPlayerStateContext.BOOK_WILL_COMPLETE
            )
        ) {
            PlayerEventListener.State.STOPPED
        } else {
            // A null playbackState matches no branch and becomes UNKNOWN. STATE_ERROR is reported
            // as STOPPED, and other states such as buffering become UNKNOWN.
            when (playbackState?.state) {
                PlaybackStateCompat.STATE_PLAYING -> PlayerEventListener.State.PLAYING
                PlaybackStateCompat.STATE_STOPPED -> PlayerEventListener.State.STOPPED
                PlaybackStateCompat.STATE_NONE -> PlayerEventListener.State.NONE
                PlaybackStateCompat.STATE_ERROR -> PlayerEventListener.State.STOPPED
                PlaybackStateCompat.STATE_PAUSED -> PlayerEventListener.State.PAUSED
                else -> PlayerEventListener.State.UNKNOWN
            }
        }

        // A missing book title becomes an empty string, while the chapter title and context may
        // stay null.
        return playerState.with(
            audiobookPlayer.toc?.info?.title ?: "",
            audiobookPlayer.currentTocEntry?.title,
            stateContext
        )
    }

    public override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
        playerEventListener.onPlaybackStateChanged(audiobookPlayer, state(state))
    }

    /**
     * Invalidation reports NONE with no title or context attached.
     */
    public override fun onPlayerInvalidated() {
        playerEventListener.onPlaybackStateChanged(audiobookPlayer, PlayerEventListener.State.NONE)
    }

    /**
     * The remaining callbacks are intentionally empty; errors, TOC, metadata, timer and connection
     * updates are not forwarded.
     */
    public override fun onUserVisibleError(error: AudiobookPlayerError) {}

    public override fun onTocUpdated(toc: Toc) {}

    public override fun onTocEntry(entry: TocEntry?) {}

    public override fun onMetadataChanged(metadata: MediaMetadataCompat?) {}

    public override fun onSleepTimerUpdated(timer: Long?) {}

    public override fun onPositionStored(position: Position) {}

    public override fun onPresentationMetadataReceived(toc: Toc) {}

    public override fun onConnectionUpdate(connected: Boolean, errorReason: PlaybackConnectionMonitor.ErrorReason?) {}
}
