/*
 * Adapts an AudiobookAudioPlayer function over MediaPlayerWrapper to an untyped Function1. A wrong
 * input type throws ClassCastException.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookAudioPlayerLambda4 : Function1<Any, Any> {
    public override operator fun invoke(p1: Any): Any {
        return AudiobookAudioPlayer.lambda_3iKDUnlNMd6ilOZr7Lc2yxOMmrg(p1 as MediaPlayerWrapper)
    }
}
