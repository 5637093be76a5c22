/*
 * Two-argument callback that takes a nullable Unit result and a nullable Throwable, and passes
 * both with the bound player to an AudiobookAudioPlayer function.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookAudioPlayerLambda71 : Function2<Any?, Any?, Any?> {
    val player: AudiobookAudioPlayer

    constructor(audiobookAudioPlayer: AudiobookAudioPlayer) : super() {
        this.player = audiobookAudioPlayer
    }

    public override operator fun invoke(p1: Any?, p2: Any?): Any? {
        // Null values pass the nullable casts; a non-null value of another type throws
        // ClassCastException.
        return AudiobookAudioPlayer.lambdavdV5c07iJVp_XqVZIzlRKZ2qJKQ(this.player, p1 as Unit?, p2 as Throwable?)
    }
}
