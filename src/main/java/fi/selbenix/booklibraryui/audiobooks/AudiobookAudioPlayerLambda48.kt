/*
 * Binds one AudiobookAudioPlayer instance, so an untyped Function1 can call a static player
 * function with that instance and the received MediaPlayerWrapper.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookAudioPlayerLambda48 : Function1<Any, Any> {
    val player: AudiobookAudioPlayer

    constructor(audiobookAudioPlayer: AudiobookAudioPlayer) {
        this.player = audiobookAudioPlayer
    }

    public override operator fun invoke(p1: Any): Any {
        return AudiobookAudioPlayer.lambdafKZD_FEDL6g0x4zrsSsEV3JdA7w(
            this.player,
            p1 as MediaPlayerWrapper
        )
    }
}
