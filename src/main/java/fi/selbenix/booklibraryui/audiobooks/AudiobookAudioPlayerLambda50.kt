/*
 * Holds an AudiobookAudioPlayer so each invoke can pass it, together with the incoming
 * MediaPlayerWrapper, to a static player function.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookAudioPlayerLambda50 : Function1<Any, Any> {
    val player: AudiobookAudioPlayer

    constructor(audiobookAudioPlayer: AudiobookAudioPlayer) {
        this.player = audiobookAudioPlayer
    }

    public override operator fun invoke(p1: Any): Any {
        return AudiobookAudioPlayer.lambdaMkSxpVXcmzGz_f_76DMfs8t4sUo(
            this.player,
            p1 as MediaPlayerWrapper
        )
    }
}
