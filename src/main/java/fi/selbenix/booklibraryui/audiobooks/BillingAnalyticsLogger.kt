/*
 * Turns player callbacks into audio analytics events, sent through the ad manager only while the
 * books app config enables audio billing events. Book playback keeps one state per guid. That
 * state's start time moves forward each time a progress event is logged, so each event covers only
 * the time since the previous one. Track playback adds up time played across segments and logs a
 * single "played" event once about 30 seconds are reached, then drops that track's state. A start
 * callback must come first, because progress and end callbacks for a guid with no stored state are
 * ignored.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.rx.subscribeBy
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class BillingAnalyticsLogger(private val adManager: AdManager) : PlayerAnalyticsEventListener {
    /**
     * Every entry is copied into the data of each sent event, so a key named "guid" or "seconds"
     * here replaces the value the logger set.
     */
    var extraAttributes: Map<String, Any>? = null
    private val bookStates: MutableMap<Guid, PlayerAnalyticsState> = mutableMapOf()
    private val trackStates: MutableMap<Guid, PlayerAnalyticsState> = mutableMapOf()
    private var latestMetadata: Metadata? = null

    @Suppress("UNCHECKED_CAST")
    private val sendAudioBillingEvents
        get() = (Provider.appconfigStore.get() as AppconfigStore<BooksConfig>?)?.appconfig?.sendAudioBillingEvents == true

    /**
     * Returns without sending when the flag is off or no config store is available.
     */
    private fun sendAnalyticsEvent(type: String, data: JSONObject, tags: JSONArray) {
        if (!sendAudioBillingEvents) return

        val extraAttributes = extraAttributes
        if (extraAttributes != null) {
            for (key in extraAttributes.keys) {
                data.put(key, extraAttributes[key])
            }
        }

        adManager.addAnalyticsEvent(type, tags, data)
    }

    override fun onDidStartPlayback(guid: Guid, time: Int) {
        Log.verbose { "time: $time, guid: $guid" }
        bookStates[guid] = PlayerAnalyticsState(time)
    }

    override fun onDidStartTrackPlayback(trackGuid: Guid, startTime: Int) {
        Log.debug { "track: $trackGuid, start time: $startTime" }

        if (startTime == 0) {
            // Clear existing track states when we start another track from the start.
            // Clearing the existing track states ensures that we do not need to store these
            // track states indefinitely.
            trackStates.clear()
            // If the track was already played, it's OK to create a new state for it.
            trackStates[trackGuid] = PlayerAnalyticsState(startTime, 0)
            return
        }

        // A track whose state was cleared, either because another track started from 0 or because
        // it already reached the played threshold, is not tracked again until it starts from 0.
        val trackState = trackStates[trackGuid] ?: run {
            Log.debug { "No existing state or track already played for track: $trackGuid" }
            return
        }
        trackState.startTime = startTime
    }

    override fun onDidEndPlayback(guid: Guid, time: Int) {
        Log.verbose { "time: $time, guid: $guid" }

        val bookState = bookStates[guid] ?: return

        if (bookState.hasStartTime) {
            // For example, a start at 12000 and an end at 20500 give 8500 ms, which is sent as 9
            // seconds.
            val duration = time - bookState.startTime
            logProgressEvent(guid, duration)
            // Set start time to invalid
            bookState.startTime = -1
        }

        // Removing the state means later progress for this guid is ignored until playback starts
        // again.
        bookStates.remove(guid)
    }

    override fun onDidEndTrackPlayback(trackGuid: Guid, time: Int) {
        Log.debug { "track: $trackGuid, time: $time" }

        (trackStates[trackGuid])?.run {
            if (hasStartTime) {
                // Adds this segment to earlier ones: 10000 ms already played, then a resume at
                // 40000 and an end at 55000, gives 25000 ms, which is below the threshold, so the
                // state is kept.
                val duration = timePlayed + time - startTime
                timePlayed = duration
                startTime = -1
                checkTrackTimePlayed(duration, trackGuid)
            }
        }
    }

    override fun onPlaybackDidProgress(guid: Guid, time: Int) {
        var state = bookStates[guid] ?: return
        if (!state.hasStartTime)
            return

        // Sends one chunk per roughly 30 seconds: with a start of 0, progress at 29999 logs 29999
        // ms as 30 seconds and moves the start to 29999.
        if (time >= state.startTime + 30000 - 1) {
            logProgressEvent(guid, time - state.startTime)
            state.startTime = time
        }
    }

    override fun onTrackPlaybackDidProgress(trackGuid: Guid, time: Int) {
        var state = trackStates[trackGuid] ?: return
        if (!state.hasStartTime)
            return

        // Leaves the state unchanged and only checks the stored total plus the current segment
        // against the threshold.
        checkTrackTimePlayed(state.timePlayed + time - state.startTime, trackGuid)
    }

    private fun logProgressEvent(guid: Guid, duration: Int) {
        // Segments of 500 ms or less send nothing, such as an end that arrives just after a chunk
        // was logged.
        if (duration <= 500) return
        Log.debug { "guid: $guid, duration: ${duration / 1000f} seconds" }

        val durationSecondsToSend = (duration / 1000f).roundToInt()
        val tags = JSONArray().apply {
            put("audio")
            put("progress")
        }

        val data = JSONObject().apply {
            put("guid", guid.toString())
            put("seconds", durationSecondsToSend)
        }

        // Only the most recently fetched metadata is cached, so the lookup is skipped only for
        // repeated events on the same guid.
        val cachedMetadata = latestMetadata?.takeIf { it.guid == guid }

        if (cachedMetadata != null) {
            sendProgressEvent(data, tags, cachedMetadata)
        } else {
            Provider.bookMetadataProvider
                .single
                .flatMap { it.anySourceMetadata(guid) }
                .subscribeBy(
                    {
                        // The event is still sent when the lookup fails, and then it is typed
                        // "book".
                        sendProgressEvent(data, tags, null)
                    },
                    { (metadata) ->
                        latestMetadata = metadata
                        sendProgressEvent(data, tags, metadata)
                    }
                )
        }
    }

    private fun sendProgressEvent(data: JSONObject, tags: JSONArray, metadata: Metadata?) {
        val accountType = if (metadata?.isPodcast == true) "podcast" else "book"
        sendAnalyticsEvent(accountType, data, tags)
    }

    private fun checkTrackTimePlayed(duration: Int, trackGuid: Guid) {
        // The threshold is 29999 ms. Removing the state makes later callbacks for the track
        // no-ops, so it logs once per playback started from 0.
        if (duration >= 30000 - 1) {
            logTrackPlayedEvent(trackGuid)
            // Track has played, we can remove its state.
            trackStates.remove(trackGuid)
        }
    }

    private fun logTrackPlayedEvent(trackGuid: Guid) {
        Log.debug { "$trackGuid" }
        val tags = JSONArray().apply {
            put("song")
            put("played")
        }
        val data = JSONObject().apply {
            put("guid", trackGuid.toString())
        }
        // Track played events are always typed "book", whatever the metadata says.
        sendAnalyticsEvent("book", data, tags)
    }
}
