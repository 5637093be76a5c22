/*
 * Connects position events to the sync reducer store and exposes the store's results. Construction
 * subscribes to the bridge's epub, audio and epub3 streams and turns each event with a usable
 * content id into an update command sent to the store. start, refresh, uploadPositions and
 * clearUserState each send one command, and the position queries read the store's current value
 * synchronously. Subscriptions stay in one CompositeDisposable until onDestroy.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.reducerstore.StoreValueChange
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.net.URL
import java.util.UUID

class PositionSyncService(
    private val eventBridge: PositionEventBridge,
    private val store: ReducerStore<PositionSyncState, PositionSyncCommand>,
    val updateUrl: (url: URL) -> URL,
) {
    /**
     * Emits the new state from every store value change.
     */
    val stateObservable: Observable<PositionSyncState> =
        store.valueObservable.map {
            toPositionSyncState(it)
        }

    private val disposables = CompositeDisposable()

    /**
     * Subscriptions start at construction, so events are forwarded before start is called.
     */
    init {
        eventBridge.epubObservable
            .subscribeBy {
                onEpubPosition(it)
            }
            .disposeIn(disposables)

        eventBridge.audioObservable
            .subscribeBy {
                // Audio events whose guid yields no UUID are dropped silently.
                it.guid.uuid?.let { contentId ->
                    val audioPosition =
                        AudioPosition.fromPosition(
                            it.position,
                        )
                    store.send(
                        UpdateWithAudioPosition(
                            contentId,
                            audioPosition,
                        ),
                    )
                }
            }
            .disposeIn(disposables)

        eventBridge.epub3Observable
            .subscribeBy {
                val contentId = it.guid.uuid
                val epub3Position = Epub3Position.fromLocator(it.locator)

                // An epub3 event is sent only when the guid gives a UUID and the locator converts
                // to a position; otherwise it is ignored.
                if (contentId != null && epub3Position != null) {
                    store.send(UpdateWithEpub3Position(contentId, epub3Position))
                }
            }
            .disposeIn(disposables)
    }

    private fun onEpubPosition(it: BookEpubPosition) {
        it.guid.uuid?.let { contentId ->
            val epubPosition =
                EpubPosition.fromPositionMarker(it.position)
            store.send(UpdateWithEpubPosition(contentId, epubPosition))
        }
    }

    /**
     * An unchecked cast: a change whose new value is not a PositionSyncState throws
     * ClassCastException.
     */
    private fun toPositionSyncState(storeValueChange: StoreValueChange<*>): PositionSyncState =
        storeValueChange.new as PositionSyncState

    fun clearUserState() {
        store.send(ClearUserState)
    }

    fun latestAudioPositionOnOtherDevice(contentId: UUID) =
        store.currentValue.latestAudioPositionOnOtherDevice(contentId)

    fun latestAudioPositionOnThisDevice(contentId: UUID) =
        store.currentValue.latestAudioPositionOnThisDevice(contentId)

    /**
     * Prefers this device's position, falls back to other devices, and is null when neither has
     * one.
     */
    fun latestPositionOnAnyDevice(contentId: UUID) =
        latestPositionOnThisDevice(contentId) ?: latestPositionOnOtherDevice(contentId)

    fun latestReadingPositionOnOtherDevice(contentId: UUID) =
        store.currentValue.latestEpubPositionOnOtherDevice(contentId)

    fun latestReadingPositionOnThisDevice(contentId: UUID) =
        store.currentValue.latestEpubPositionOnThisDevice(contentId)

    fun latestPositionOnOtherDevice(contentId: UUID) =
        store.currentValue.latestPositionOnOtherDevice(contentId)

    fun latestPositionOnThisDevice(contentId: UUID) =
        store.currentValue.latestPositionOnThisDevice(contentId)

    /**
     * Subscriptions are disposed first, so no bridge event reaches the store while the bridge is
     * being destroyed.
     */
    fun onDestroy() {
        disposables.dispose()
        eventBridge.onDestroy()
    }

    fun refresh() {
        store.send(ReadFromServer)
    }

    fun start() {
        store.send(LoadLocalStateAndRegisterUser)
    }

    fun uploadPositions() {
        store.send(UploadPositions)
    }
}
