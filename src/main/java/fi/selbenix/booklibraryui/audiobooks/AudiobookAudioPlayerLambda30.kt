/*
 * Acts as both a ListenerSet event and a log message around one captured value. invoke treats that
 * value as a CueGroup and delivers it to each Player.Listener's onCues. message instead treats it
 * as a TocEntry. Only the use that matches the captured type succeeds; the other throws
 * ClassCastException.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.ListenerSet

import fi.selbenix.common.Log

class AudiobookAudioPlayerLambda30 : Any, ListenerSet.Event<Any>, Log.LogMessage {
    val captured: Any

    constructor(captured: Any) : super() {
        this.captured = captured
    }

    public override operator fun invoke(p1: Any) {
        (p1 as Player.Listener).onCues(this.captured as CueGroup)
    }

    public override fun message(): String {
        return AudiobookAudioPlayer.lambda_3OU1TIyDPVrLQtD0Gpo07Rlegfc(this.captured as TocEntry)
    }
}
