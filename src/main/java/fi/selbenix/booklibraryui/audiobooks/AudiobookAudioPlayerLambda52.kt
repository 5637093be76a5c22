/*
 * Captures a player at construction. Every invoke then pairs that same player with the
 * MediaPlayerWrapper argument for a static AudiobookAudioPlayer function.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookAudioPlayerLambda52 : Function1<Any, Any> {
    val player: AudiobookAudioPlayer

    constructor(audiobookAudioPlayer: AudiobookAudioPlayer) {
        this.player = audiobookAudioPlayer
    }

    public override operator fun invoke(p1: Any): Any {
        return AudiobookAudioPlayer.lambda_19v1T30D_SD1IQHUTtudkjEy1fs(
            this.player,
            p1 as MediaPlayerWrapper
        )
    }
}
