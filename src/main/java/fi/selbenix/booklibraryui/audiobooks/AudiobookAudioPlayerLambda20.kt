/*
 * Adapts an AudiobookAudioPlayer function over MediaPlayerWrapper to an untyped Function1. Other
 * input types throw ClassCastException.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookAudioPlayerLambda20 : Function1<Any, Any> {
    public override operator fun invoke(p1: Any): Any {
        return AudiobookAudioPlayer.lambda_L7e4tL_Tvuuhhx_ghi37dTQHAk(p1 as MediaPlayerWrapper)
    }
}
