/*
 * Error callback that holds a player, a TocEntry and a SingleSubject. When invoked, it passes them
 * with the received Throwable to a static AudiobookAudioPlayer function.
 */
package fi.selbenix.booklibraryui.audiobooks

import io.reactivex.subjects.SingleSubject

class AudiobookAudioPlayerLambda16 : Function1<Throwable, Any> {
    val subject: SingleSubject<*>

    val player: AudiobookAudioPlayer

    val entry: TocEntry

    constructor(
        audiobookAudioPlayer: AudiobookAudioPlayer,
        injectedEntry: TocEntry,
        singleSubject: SingleSubject<*>
    ) {
        // The constructor takes player, entry, subject, but invoke forwards entry, subject,
        // player, then the error. Keep both orders in step when changing signatures.
        this.entry = injectedEntry
        this.subject = singleSubject
        this.player = audiobookAudioPlayer
    }

    public override fun invoke(p1: Throwable): Any {
        return AudiobookAudioPlayer.lambdaXvp48_2xhEtTb1pguK_2f9cgwbg(
            this.entry,
            this.subject,
            this.player,
            p1
        )
    }
}
