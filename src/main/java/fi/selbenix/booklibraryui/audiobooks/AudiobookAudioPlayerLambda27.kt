/*
 * Untyped Function1 that casts its argument to MediaPlayerWrapper and returns what the
 * AudiobookAudioPlayer function returns.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookAudioPlayerLambda27 : Function1<Any, Any> {
    public override operator fun invoke(p1: Any): Any {
        return AudiobookAudioPlayer.lambdaESBFdXPnmRB1wM9XELJZR0dlfrU(p1 as MediaPlayerWrapper)
    }
}
