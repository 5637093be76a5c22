/*
 * Log message from an AudiobookAudioPlayer function, packaged together with a ListenerSet event
 * that fails with ClassCastException for any listener that is not an AnalyticsListener.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener

import fi.selbenix.common.Log

class AudiobookAudioPlayerLambda78 : ListenerSet.Event<Any>, Log.LogMessage {
    public override operator fun invoke(p1: Any) {
        // Only checks the listener type; no callback is made.
        p1 as AnalyticsListener
    }

    public override fun message(): String {
        return AudiobookAudioPlayer.lambda_kvgv2UKXKvJ15VZQHEOXMChq0CI()
    }
}
