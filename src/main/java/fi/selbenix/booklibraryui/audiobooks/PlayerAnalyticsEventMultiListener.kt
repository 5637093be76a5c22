/*
 * Fans out every player analytics callback to a set of registered listeners, so one player can
 * report to several analytics sinks at once. Each override forwards its arguments unchanged
 * through postEvent, and setAnalyticsExtraAttributes pushes extra attributes to the matching
 * listeners.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid

class PlayerAnalyticsEventMultiListener : PlayerAnalyticsEventListener {
    /**
     * mutableSetOf keeps insertion order, so listeners are called in the order they were added,
     * and adding the same listener twice registers it once.
     */
    private val eventListeners = mutableSetOf<PlayerAnalyticsEventListener>()

    private fun postEvent(function: PlayerAnalyticsEventListener.() -> Unit) {
        // Iterates over a copy, so a listener that adds or removes listeners during a callback
        // doesn't alter this dispatch or cause a ConcurrentModificationException.
        eventListeners.toSet().forEach(function)
    }

    fun addListener(playerAnalyticsEventListener: PlayerAnalyticsEventListener) {
        eventListeners.add(playerAnalyticsEventListener)
    }

    override fun onDidEndPlayback(
        guid: Guid,
        position: Int,
    ) {
        postEvent { onDidEndPlayback(guid, position) }
    }

    override fun onDidEndTrackPlayback(
        trackGuid: Guid,
        position: Int,
    ) {
        postEvent { onDidEndTrackPlayback(trackGuid, position) }
    }

    override fun onDidStartPlayback(
        guid: Guid,
        position: Int,
    ) {
        postEvent { onDidStartPlayback(guid, position) }
    }

    override fun onDidStartTrackPlayback(
        trackGuid: Guid,
        position: Int,
    ) {
        postEvent { onDidStartTrackPlayback(trackGuid, position) }
    }

    override fun onPlaybackDidProgress(
        guid: Guid,
        position: Int,
    ) {
        postEvent { onPlaybackDidProgress(guid, position) }
    }

    override fun onTrackPlaybackDidProgress(
        trackGuid: Guid,
        position: Int,
    ) {
        postEvent { onTrackPlaybackDidProgress(trackGuid, position) }
    }

    fun removeListener(playerAnalyticsEventListener: PlayerAnalyticsEventListener) {
        eventListeners.remove(playerAnalyticsEventListener)
    }

    fun setAnalyticsExtraAttributes(extraAttributes: Map<String, Any>?) {
        // Only BillingAnalyticsLogger listeners receive the attributes; a null map is assigned as
        // is.
        eventListeners.toSet().forEach { eventListener ->
            if (eventListener is BillingAnalyticsLogger) {
                eventListener.extraAttributes = extraAttributes
            }
        }
    }
}
