package fi.selbenix.booklibraryui.audiobooks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Guid
import java.util.concurrent.Executor

/**
 * Simple class to get player analytics from a service or other objects
 * without intimate knowledge of the listener implementation.
 */
class PlayerAnalyticsEventReceiver(
    context: Context,

    /**
     * Executor on which the listener is called.
     */
    private val mainThreadExecutor: Executor,
    private val playerAnalyticsEventListener: PlayerAnalyticsEventListener
) {
    /**
     * Receiver for the player analytics broadcasts.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts without an action or without extras are dropped, so the listener is never
            // called for them.
            intent ?: return
            val action = intent.action ?: return
            val extras = intent.extras ?: return
            when (action) {
                ACTION_PLAYBACK_PROGRESS_EVENT -> postOnPlayedEvent(extras)
                ACTION_PLAYBACK_ENDED_EVENT -> postOnDidEndPlaybackEvent(extras)
                ACTION_PLAYBACK_STARTED_EVENT -> postOnDidStartPlaybackEvent(extras)
                ACTION_TRACK_PLAYBACK_STARTED_EVENT -> postOnDidStartTrackPlayback(extras)
                ACTION_TRACK_PLAYBACK_PROGRESS_EVENT -> postOnTrackPlaybackDidProgress(extras)
                ACTION_TRACK_PLAYBACK_ENDED_EVENT -> postOnDidEndTrackPlayback(extras)
            }
        }
    }

    private val localBroadcastManager = LocalBroadcastManager.getInstance(context)

    init {
        val intentFilter = IntentFilter(
            ACTION_PLAYBACK_PROGRESS_EVENT
        ).apply {
            addAction(ACTION_PLAYBACK_STARTED_EVENT)
            addAction(ACTION_PLAYBACK_ENDED_EVENT)
            addAction(ACTION_TRACK_PLAYBACK_STARTED_EVENT)
            addAction(ACTION_TRACK_PLAYBACK_PROGRESS_EVENT)
            addAction(ACTION_TRACK_PLAYBACK_ENDED_EVENT)
        }
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)
    }

    /**
     * Events without KEY_GUID are dropped, track events included. A missing KEY_POSITION reads as
     * 0. The block gets the track guid as its first argument when one is present, and the book
     * guid otherwise.
     */
    private fun postEvent(bundle: Bundle, block: PlayerAnalyticsEventListener.(Guid, Guid?, Int) -> Unit) {
        val guid = bundle.getString(KEY_GUID)?.let { Guid.newGuid(it) } ?: return
        val trackGuid = bundle.getString(KEY_TRACK_GUID)?.let { Guid.newGuid(it) }
        val position = bundle.getInt(KEY_POSITION)
        // The bundle is parsed on the receiving thread; only the listener call runs on the
        // executor.
        mainThreadExecutor.execute {
            block(playerAnalyticsEventListener, trackGuid ?: guid, trackGuid, position)
        }
    }

    /**
     * The book-level events also report the track guid when the broadcast carries one.
     */
    private fun postOnPlayedEvent(bundle: Bundle) = postEvent(bundle) { guid: Guid, trackGuid: Guid?, position: Int -> onPlaybackDidProgress(trackGuid ?: guid, position) }
    private fun postOnDidStartPlaybackEvent(bundle: Bundle) = postEvent(bundle) { guid: Guid, trackGuid: Guid?, position: Int -> onDidStartPlayback(trackGuid ?: guid, position) }
    private fun postOnDidEndPlaybackEvent(bundle: Bundle) = postEvent(bundle) { guid: Guid, trackGuid: Guid?, position: Int -> onDidEndPlayback(trackGuid ?: guid, position) }
    /**
     * Track events without KEY_TRACK_GUID still pass the KEY_GUID check but are never delivered.
     */
    private fun postOnDidStartTrackPlayback(bundle: Bundle) = postEvent(bundle) { _: Guid, trackGuid: Guid?, position: Int -> trackGuid?.let { onDidStartTrackPlayback(trackGuid, position) } }
    private fun postOnTrackPlaybackDidProgress(bundle: Bundle) = postEvent(bundle) { _: Guid, trackGuid: Guid?, position: Int -> trackGuid?.let { onTrackPlaybackDidProgress(trackGuid, position) } }
    private fun postOnDidEndTrackPlayback(bundle: Bundle) = postEvent(bundle) { _: Guid, trackGuid: Guid?, position: Int -> trackGuid?.let { onDidEndTrackPlayback(trackGuid, position) } }

    companion object {
        private const val PREFIX = "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver"

        const val KEY_GUID = "$PREFIX.guid"
        const val KEY_TRACK_GUID = "$PREFIX.trackGuid"
        const val KEY_POSITION = "$PREFIX.position"

        // Action for an intent when the playback progress is reported.
        const val ACTION_PLAYBACK_PROGRESS_EVENT = "$PREFIX.playbackProgressEvent"

        // Action for an intent when the playback of an item has started.
        const val ACTION_PLAYBACK_STARTED_EVENT = "$PREFIX.playbackStartedEvent"

        // Action for an intent when the playback has ended.
        const val ACTION_PLAYBACK_ENDED_EVENT = "$PREFIX.playbackEndedEvent"

        // Action for an intent when a track playback has started.
        const val ACTION_TRACK_PLAYBACK_STARTED_EVENT = "$PREFIX.trackPlaybackStartedEvent"

        // Action for an intent when the playback progress of a track is reported.
        const val ACTION_TRACK_PLAYBACK_PROGRESS_EVENT = "$PREFIX.trackPlaybackProgressEvent"

        // Action for an intent when the playback has ended of a track.
        const val ACTION_TRACK_PLAYBACK_ENDED_EVENT = "$PREFIX.trackPlaybackEndedEvent"
    }
}
