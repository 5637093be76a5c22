/*
 * Supplies a Log.LogMessage whose text is built by a static AudiobookAudioPlayer function each
 * time message() is called.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

class AudiobookAudioPlayerLambda0 : Log.LogMessage {
    public override fun message(): String {
        return AudiobookAudioPlayer.lambda_1TquQCgHM_Xn_VaveJrcubV6Z6Q()
    }
}
