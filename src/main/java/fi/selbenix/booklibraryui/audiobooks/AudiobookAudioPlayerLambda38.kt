/*
 * Untyped Function1 that casts its argument to MediaPlayerWrapper and forwards it to a static
 * AudiobookAudioPlayer function.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookAudioPlayerLambda38 : Function1<Any, Any> {
    public override operator fun invoke(p1: Any): Any {
        return AudiobookAudioPlayer.lambda_lxbgZMkvMW6kLj1yaaapkaeVYA(p1 as MediaPlayerWrapper)
    }
}
