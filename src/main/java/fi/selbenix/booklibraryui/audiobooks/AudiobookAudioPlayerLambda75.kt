/*
 * Untyped Function1 that casts its argument to MediaPlayerWrapper and returns the
 * AudiobookAudioPlayer function's result.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookAudioPlayerLambda75 : Function1<Any, Any> {
    public override operator fun invoke(p1: Any): Any {
        return AudiobookAudioPlayer.lambda_9d__WDS6a5QTFfKFLTyhNUtrrDY(p1 as MediaPlayerWrapper)
    }
}
