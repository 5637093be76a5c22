/*
 * Serves book positions from the library, both as batch look-ups (by callback or Single) and as
 * pushes to listeners registered per guid. A push re-reads one book's positions. requestUpdate
 * reaches all of that book's listeners, while each position reported through the event bridge
 * reaches only listeners with continuousUpdates set. onDestroy ends the event subscription and
 * drops all listeners.
 */
package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.epub3.Epub3Locator
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.position.PositionEventBridge
import fi.selbenix.common.Guid
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Reading and listening positions of books for the progress overlays: batch look-ups, and
 * listeners per guid that hear requested updates and, if they ask for it, every reported position.
 */
class BookPositions(private val bookLibrary: BookLibrary) {
    // Positions that the reader and the player report, for the continuous listeners.
    private val positionEventBridge = PositionEventBridge(bookLibrary)

    /**
     * A list per guid allows several listeners per book; a listener registered twice is called
     * twice and needs two unregister calls.
     */
    private val listeners = mutableMapOf<Guid, MutableList<PositionUpdate>>()

    private val positionEvents: Disposable = Observable.merge(
        positionEventBridge.epubObservable.map { it.guid },
        positionEventBridge.audioObservable.map { it.guid },
        positionEventBridge.epub3Observable.map { it.guid },
    ).subscribe { guid -> update(guid, continuousOnly = true) }

    fun positions(
        guids: Collection<Guid>,
        callback: (Map<Guid, PositionMarker>, Map<Guid, Position>, Map<Guid, Epub3Locator>) -> Unit,
    ) {
        bookLibrary.positions(guids.toList(), callback)
    }

    /**
     * Emits the three maps of the callback version as one Triple.
     */
    fun positions(guids: List<Guid>): Single<Triple<Map<Guid, PositionMarker>, Map<Guid, Position>, Map<Guid, Epub3Locator>>> =
        Single.create { emitter ->
            positions(guids) { markers, positions, locators ->
                emitter.onSuccess(Triple(markers, positions, locators))
            }
        }

    fun register(guid: Guid, positionUpdate: PositionUpdate) {
        listeners.getOrPut(guid) { mutableListOf() }.add(positionUpdate)
    }

    fun unregister(guid: Guid, positionUpdate: PositionUpdate) {
        val guidListeners = listeners[guid] ?: return
        guidListeners.remove(positionUpdate)
        if (guidListeners.isEmpty()) {
            listeners.remove(guid)
        }
    }

    /**
     * Reads the book's positions again and hands them to all its listeners.
     */
    fun requestUpdate(guid: Guid) {
        update(guid, continuousOnly = false)
    }

    fun onDestroy() {
        // Disposed first, so no bridge event can start an update after the listeners are cleared.
        positionEvents.dispose()
        positionEventBridge.onDestroy()
        listeners.clear()
    }

    private fun update(guid: Guid, continuousOnly: Boolean) {
        // Skips the library read when no listener of the guid would receive the result.
        if (listeners[guid].orEmpty().none { !continuousOnly || it.continuousUpdates }) {
            return
        }
        // Listeners are looked up again when the answer arrives and iterated over a copy, so ones
        // unregistered meanwhile are skipped and a callback may unregister itself.
        bookLibrary.positions(guid) { marker, position, locator ->
            listeners[guid]?.toList()
                ?.filter { !continuousOnly || it.continuousUpdates }
                ?.forEach { it.callback(guid, marker, position, locator) }
        }
    }
}
