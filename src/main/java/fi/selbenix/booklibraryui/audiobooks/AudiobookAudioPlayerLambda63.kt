/*
 * Supplies a Log.LogMessage whose text comes from a static AudiobookAudioPlayer function each time
 * it is asked.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

class AudiobookAudioPlayerLambda63 : Log.LogMessage {
    public override fun message(): String {
        return AudiobookAudioPlayer.lambdaddV05AwBgV_r_DbunglBepTiTFo()
    }
}
