/*
 * Log message adapter whose message() returns the text from a static AudiobookAudioPlayer
 * function.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

class AudiobookAudioPlayerLambda61 : Log.LogMessage {
    public override fun message(): String {
        return AudiobookAudioPlayer.lambdagBtCh15ceejRMZudXzP4OVJEVSA()
    }
}
