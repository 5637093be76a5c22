/*
 * Untyped Function1 that casts its argument to MediaPlayerWrapper and returns the
 * AudiobookAudioPlayer function's result unchanged.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookAudioPlayerLambda45 : Function1<Any, Any> {
    public override operator fun invoke(p1: Any): Any {
        return AudiobookAudioPlayer.lambdaQjatKCNvn9_w_4CQA5H1mQPv5Z0(p1 as MediaPlayerWrapper)
    }
}
