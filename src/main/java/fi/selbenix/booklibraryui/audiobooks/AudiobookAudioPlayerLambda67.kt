/*
 * Binds a player and a Long at construction. When invoked with a MediaPlayerWrapper, it forwards
 * player, Long and wrapper in that order to an AudiobookAudioPlayer function.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookAudioPlayerLambda67 : Function1<Any, Any> {
    val player: AudiobookAudioPlayer

    /**
     * Fixed when the object is built, so every invocation reuses the same number.
     */
    val value: Long

    constructor(audiobookAudioPlayer: AudiobookAudioPlayer, value: Long) {
        this.player = audiobookAudioPlayer
        this.value = value
    }

    public override operator fun invoke(p1: Any): Any {
        return AudiobookAudioPlayer.lambdaGNAnyj8T3Pecuap4Oi0mb1a7GM8(
            this.player,
            this.value,
            p1 as MediaPlayerWrapper
        )
    }
}
