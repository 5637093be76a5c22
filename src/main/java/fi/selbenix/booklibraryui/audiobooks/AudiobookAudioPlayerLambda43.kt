/*
 * Supplies a Log.LogMessage whose text comes from a static AudiobookAudioPlayer function each time
 * message() runs.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

class AudiobookAudioPlayerLambda43 : Log.LogMessage {
    public override fun message(): String {
        return AudiobookAudioPlayer.lambda_BQFvb4vM4wH_ma_IP2OdWXFDHts()
    }
}
