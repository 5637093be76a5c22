/*
 * Supplies a Log.LogMessage whose text is produced by a static AudiobookAudioPlayer function
 * whenever message() is called.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

class AudiobookAudioPlayerLambda6 : Log.LogMessage {
    public override fun message(): String {
        return AudiobookAudioPlayer.lambda_xNTc7EVZn9qr_BGIq_6kKdjRicw()
    }
}
