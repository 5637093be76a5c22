/*
 * Log message adapter: message() returns the string built by a static AudiobookAudioPlayer
 * function.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

class AudiobookAudioPlayerLambda55 : Log.LogMessage {
    public override fun message(): String {
        return AudiobookAudioPlayer.lambda_mQL0XwZ5IMstMHlIBxr3w0yTtMY()
    }
}
