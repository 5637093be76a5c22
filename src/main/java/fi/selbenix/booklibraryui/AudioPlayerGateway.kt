/*
 * Republishes playback-state callbacks from audiobook players, each paired with its player,
 * through a BehaviorSubject exposed as a current-value observable. Repeated reports of the same
 * guid and state are dropped. closeMiniplayers sends a NONE state through the same path, and
 * openPlayer passes a guid on to the library controller.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener.State
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

class AudioPlayerGateway(
    bookLibraryController: BookLibraryController,
) : PlayerEventListener {
    /**
     * Holds the last StateContainer, replays it to new subscribers and supplies the value that
     * onPlaybackStateChanged compares against.
     */
    private val stateSubject = BehaviorSubject.create<StateContainer>()

    /**
     * The latest playback state together with the player that reported it.
     */
    val state: CurrentValueObservable<StateContainer> = CurrentValueObservable(stateSubject)

    class StateContainer(
        val audiobookPlayer: AudiobookPlayer,
        val state: State,
    ) {
        val guid: Guid
            get() = audiobookPlayer.guid
    }

    private val bookLibraryController = bookLibraryController

    override fun onPlaybackStateChanged(
        audiobookPlayer: AudiobookPlayer,
        state: State,
    ) {
        val currentState = this.state.value
        // Skip repeated emissions of the same state for the same item
        if (currentState?.guid == audiobookPlayer.guid && currentState.state == state) {
            return
        }

        stateSubject.onNext(StateContainer(audiobookPlayer, state))
    }

    internal fun closeMiniplayers(audiobookPlayer: AudiobookPlayer) {
        // Closing is sent as a NONE state, so it is dropped if this player's last reported state
        // was already NONE.
        onPlaybackStateChanged(audiobookPlayer, State.NONE)
    }

    internal fun openPlayer(guid: Guid) {
        bookLibraryController.openAudioPlayerWithItemGuid(guid)
    }
}
