package fi.selbenix.booklibraryui.playlists

import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import fi.selbenix.common.Log

class PlaylistStoreExternalSyntheticLambda21 : ListenerSet.Event<AnalyticsListener>, Log.LogMessage {
    // The listener is only required to be non-null; nothing is dispatched to it.
    override fun invoke(o: AnalyticsListener) {
    }

    /**
     * The log text is built when message() is called, not when the object is constructed.
     */
    override fun message(): String {
        return PlaylistStore.`$r8$lambda$NdQ2kIaZEdTbwmXvtlW31bYpznI`()
    }
}
