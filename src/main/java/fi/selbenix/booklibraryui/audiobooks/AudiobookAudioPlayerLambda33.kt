/*
 * Adapts an AudiobookAudioPlayer function over PlaybackStateInfo to an untyped Function1, casting
 * the argument before the call.
 */
package fi.selbenix.booklibraryui.audiobooks

import kotlin.jvm.functions.Function1

class AudiobookAudioPlayerLambda33 : Function1<Any, Any> {
    public override operator fun invoke(p1: Any): Any {
        return AudiobookAudioPlayer.lambdaeYE_BLEPMveuZTAioJPYVLxUhDM(p1 as AudiobookAudioPlayer.PlaybackStateInfo)
    }
}
