/*
 * Supplies a Log.LogMessage whose text comes from a static AudiobookAudioPlayer function,
 * evaluated on each message() call.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

class AudiobookAudioPlayerLambda26 : Log.LogMessage {
    public override fun message(): String {
        return AudiobookAudioPlayer.lambda_1JxbVOZf1HPFkghR5ibN4VnjVT4()
    }
}
