/*
 * Guards an ExoPlayer so that callers never see its exceptions. Each property and command wraps
 * its call in try/catch. On a failure it logs the error, drops the player and posts errorCallback.
 * Once the player is dropped, by an error or by release, the getters return their fallbacks (-1,
 * false or null) and the commands do nothing. Callers must therefore treat -1 as an unknown
 * position or duration.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer

import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed

/**
 * Wraps an [ExoPlayer], reporting failures through [errorCallback] and
 * preventing further accesses after release or after an error.
 */
internal class MediaPlayerWrapper(mediaPlayer: ExoPlayer?, private val errorCallback: (Exception) ->Unit) {
    /**
     * Becomes null after release or after the first caught exception, and no member sets a new
     * player.
     */
    var mediaPlayer = mediaPlayer
        private set

    private fun postErrorCallback(e: Exception) {
        Log.error(e)
        mediaPlayer = null

        // The callback is posted instead of called directly, so it runs after the failing member
        // has returned its fallback.
        AndroidVersionUtils.currentLooperHandler().postDelayed(0L) {
            errorCallback(e)
        }
    }

    val currentPosition: Int get() = try {
        mediaPlayer?.currentPosition?.toInt() ?: -1
    } catch (e: Exception) {
        postErrorCallback(e)
        -1
    }

    val duration: Int get() = try {
        // C.TIME_UNSET, an unknown duration, maps to -1, the same value a missing player gives.
        mediaPlayer?.duration?.let { if (it == C.TIME_UNSET) -1 else it.toInt() } ?: -1
    } catch (e: Exception) {
        postErrorCallback(e)
        -1
    }

    val playbackParams: PlaybackParameters? get() = try {
        mediaPlayer?.playbackParameters
    } catch (e: Exception) {
        postErrorCallback(e)
        null
    }

    val isPlaying: Boolean get() = try {
        mediaPlayer?.isPlaying ?: false
    } catch (e: Exception) {
        postErrorCallback(e)
        false
    }

    fun pause() {
        try {
            mediaPlayer?.pause()
        }
        catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    fun release(reportErrors: Boolean = true) {
        try {
            if (mediaPlayer?.isPlaying ?: false) {
                mediaPlayer?.stop()
            }
            mediaPlayer?.release()
            mediaPlayer = null
        } catch (e: Exception) {
            // With reportErrors false, a failed release is swallowed and mediaPlayer keeps its
            // reference.
            if (reportErrors) {
                postErrorCallback(e)
            }
        }
    }

    fun seekTo(position: Int) {
        try {
            mediaPlayer?.seekTo(position.toLong())
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    fun setPlaybackParams(params: PlaybackParameters?) {
        try {
            if (params == null) {
                Log.warn { "No params given" }
                return
            }

            mediaPlayer?.playbackParameters = params
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    fun start() {
        try {
            mediaPlayer?.play()
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    fun stop() {
        try {
            mediaPlayer?.stop()
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }
}
