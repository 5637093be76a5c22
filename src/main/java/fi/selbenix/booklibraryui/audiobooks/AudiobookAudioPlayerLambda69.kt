/*
 * Binds a Boolean flag and a player. When given a Single, it forwards flag, player and that Single
 * to an AudiobookAudioPlayer function.
 */
package fi.selbenix.booklibraryui.audiobooks

import io.reactivex.Single

class AudiobookAudioPlayerLambda69 : Function1<Any, Any> {
    val player: AudiobookAudioPlayer

    val value: Boolean

    constructor(
        injectedValue: Boolean,
        audiobookAudioPlayer: AudiobookAudioPlayer
    ) {
        this.value = injectedValue
        this.player = audiobookAudioPlayer
    }

    public override operator fun invoke(p1: Any): Any {
        // Inputs that are not a Single throw ClassCastException. The function's result is returned
        // as is.
        return AudiobookAudioPlayer.lambdaNVu78IX3jVmSyCA6sSoh_E717iQ(
            this.value,
            this.player,
            p1 as Single<*>
        )
    }
}
