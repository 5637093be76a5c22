/*
 * Supplies a Log.LogMessage whose text comes from a static AudiobookAudioPlayer function on each
 * message() call.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

class AudiobookAudioPlayerLambda54 : Log.LogMessage {
    public override fun message(): String {
        return AudiobookAudioPlayer.lambda_FYeTEHRC29iR84JrEbanjOdeB6Y()
    }
}
