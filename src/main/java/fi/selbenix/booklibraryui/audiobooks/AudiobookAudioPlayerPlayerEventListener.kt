package fi.selbenix.booklibraryui.audiobooks

import android.media.session.PlaybackState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoTimeoutException
import fi.selbenix.common.Log

/**
 * Forwards player state changes and errors to the owning AudiobookAudioPlayer. Every other
 * callback keeps the empty default body.
 */
internal class AudiobookAudioPlayerPlayerEventListener(
    private val audiobookPlayer: AudiobookAudioPlayer,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        // The media3 player states are 1 idle, 2 buffering, 3 ready and 4 ended. Idle is only
        // logged.
        when (playbackState) {
            Player.STATE_IDLE -> Log.debug { "Player is idle" }
            // While buffering, playback is always reported as not playing.
            Player.STATE_BUFFERING -> audiobookPlayer.handleBuffering(true, false)
            Player.STATE_READY -> {
                // On ready, buffering ends. The playing flag comes from the current wrapper and
                // is false when there is no subject or it holds no value.
                val mediaPlayerWrapper = audiobookPlayer.mediaPlayer?.value
                audiobookPlayer.handleBuffering(false, mediaPlayerWrapper?.isPlaying ?: false)
                audiobookPlayer.sendPlaybackStateInfo()
            }
            Player.STATE_ENDED -> audiobookPlayer.onPlaybackEnded()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.error(error)
        val cause = error.cause
        // A release timeout returns at once. The player is not released, no state is
        // cleared and the listener is not called.
        if (cause is ExoTimeoutException && cause.timeoutOperation == ExoTimeoutException.TIMEOUT_OPERATION_RELEASE) {
            return
        }
        val mediaPlayerWrapper = audiobookPlayer.mediaPlayer?.value
        var errorStateInfo: AudiobookAudioPlayer.PlaybackStateInfo? = null
        if (mediaPlayerWrapper != null) {
            // Building the state info may throw. That is logged, and the error is still reported,
            // just without state info.
            val playbackStateInfo = try {
                with(audiobookPlayer) { mediaPlayerWrapper.playbackStateInfo() }
            } catch (t: Throwable) {
                Log.warn(t)
                null
            }
            // Only the state is replaced, so the listener sees where playback stopped.
            errorStateInfo = playbackStateInfo?.copy(state = PlaybackState.STATE_ERROR)
            // The snapshot is taken before the release, so it reflects the player as it was when
            // the error happened.
            mediaPlayerWrapper.release(false)
        }
        // This stays null when there was no wrapper or the snapshot failed.
        audiobookPlayer.playbackPositionOnError = errorStateInfo?.position
        // The subject is dropped, so later reads, such as in the ready branch, find no wrapper.
        audiobookPlayer.mediaPlayer = null
        // The underlying cause is reported when present, otherwise the PlaybackException itself.
        // With no listener the error is only logged.
        val listener = audiobookPlayer.listener ?: return
        // Only HTTP data source failures carry extra detail: the data spec string under "Data
        // spec". All other errors pass a null map.
        val extraInfo = (cause as? HttpDataSource.HttpDataSourceException)?.let {
            hashMapOf("Data spec" to it.dataSpec.toString())
        }
        listener.onPermanentPlayerError(cause ?: error, errorStateInfo, AudiobookAudioPlayer.ErrorSource.PLAYER, extraInfo)
    }
}
