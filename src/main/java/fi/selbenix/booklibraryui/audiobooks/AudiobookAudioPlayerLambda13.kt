/*
 * Adapts an AudiobookAudioPlayer function that takes a TokenProvider to an untyped Function1. Any
 * other argument type makes the cast throw ClassCastException.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.shared.TokenProvider

class AudiobookAudioPlayerLambda13 : Function1<Any, Any> {
    public override operator fun invoke(p1: Any): Any {
        return AudiobookAudioPlayer.lambdaMKOlwvLCcTHHKxFZFRRipogITyc(p1 as TokenProvider)
    }
}
