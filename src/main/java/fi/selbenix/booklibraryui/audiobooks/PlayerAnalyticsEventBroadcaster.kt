/*
 * Sends album-level and track-level playback events as local broadcasts within the app process.
 * The three album methods take a nullable track GUID and send every time. The three track methods
 * first pass the GUID through trackGuidOrWarn and only log a warning, sending nothing, when it is
 * null. Each sending path ends in sendBroadcast, which builds an Intent whose action names the
 * event and whose extras carry a GUID, an optional track GUID and the position.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Log

/**
 * Passes playback position updates to PlayerAnalyticsEventReceiver instances by sending
 * local broadcasts containing the current playback position.
 */
public class PlayerAnalyticsEventBroadcaster(context: Context, private val guidString: String) {
    private val localBroadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(context)

    /**
     * Album-level event: a null track GUID still sends, and the album GUID takes its place in the
     * guid extra.
     */
    public fun sendPlaybackStarted(currentPositionInSeconds: Int, trackGuidString: String?) {
        Log.debug { "Start time: $currentPositionInSeconds" }

        sendBroadcast(
            currentPositionInSeconds,
            trackGuidString,
            "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.playbackStartedEvent",
        )
    }

    public fun sendPlaybackProgress(currentPositionInSeconds: Int, trackGuidString: String?) {
        Log.verbose { "Position: $currentPositionInSeconds" }

        sendBroadcast(
            currentPositionInSeconds,
            trackGuidString,
            "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.playbackProgressEvent",
        )
    }

    public fun sendPlaybackEnded(currentPositionInSeconds: Int, trackGuidString: String?) {
        Log.debug { "End time: $currentPositionInSeconds" }

        sendBroadcast(
            currentPositionInSeconds,
            trackGuidString,
            "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.playbackEndedEvent",
        )
    }

    /**
     * Unlike the album methods, the track GUID comes first here, and a null GUID drops the event.
     */
    public fun sendTrackPlaybackStarted(trackGuidString: String?, currentPositionInSeconds: Int) {
        trackGuidOrWarn(trackGuidString)?.let { trackGuid ->
            Log.debug { "Start time: $currentPositionInSeconds" }

            sendBroadcast(
                currentPositionInSeconds,
                trackGuid,
                "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackPlaybackStartedEvent",
            )
        }
    }

    public fun sendTrackPlaybackProgress(trackGuidString: String?, currentPositionInSeconds: Int) {
        trackGuidOrWarn(trackGuidString)?.let { trackGuid ->
            Log.verbose { "Position: $currentPositionInSeconds" }

            sendBroadcast(
                currentPositionInSeconds,
                trackGuid,
                "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackPlaybackProgressEvent",
            )
        }
    }

    public fun sendTrackPlaybackEnded(trackGuidString: String?, currentPositionInSeconds: Int) {
        trackGuidOrWarn(trackGuidString)?.let { trackGuid ->
            Log.debug { "End time: $currentPositionInSeconds" }

            sendBroadcast(
                currentPositionInSeconds,
                trackGuid,
                "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackPlaybackEndedEvent",
            )
        }
    }

    /**
     * Returns the GUID unchanged, or logs the album GUID and yields null so the caller's let block
     * is skipped.
     */
    private fun trackGuidOrWarn(trackGuidString: String?) = trackGuidString ?: run {
        Log.warn { "No track GUID for album: $guidString" }

        null
    }

    private fun sendBroadcast(positionInSeconds: Int, trackGuidString: String?, action: String) {
        val intent = Intent(action)
        // Holds the track GUID when one is given, otherwise the album GUID; for example, a null
        // track with album "A" gives guid "A".
        intent.putExtra("fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.guid", trackGuidString ?: guidString)

        // This extra is set only when a track GUID is given, so its absence marks an event sent
        // without one.
        if (trackGuidString != null) {
            intent.putExtra("fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackGuid", trackGuidString)
        }

        // The position is sent as an Int extra counted in whole seconds.
        intent.putExtra("fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.position", positionInSeconds)

        localBroadcastManager.sendBroadcast(intent)
    }
}
