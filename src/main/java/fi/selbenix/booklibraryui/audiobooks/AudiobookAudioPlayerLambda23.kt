/*
 * Adapts an AudiobookAudioPlayer function over MediaPlayerWrapper to an untyped Function1.
 * Non-wrapper inputs throw ClassCastException.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookAudioPlayerLambda23 : Function1<Any, Any> {
    public override operator fun invoke(p1: Any): Any {
        return AudiobookAudioPlayer.lambdasLv8AlLizwiyb0fhm_vDbqPhyiA(p1 as MediaPlayerWrapper)
    }
}
