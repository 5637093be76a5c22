/*
 * Runs one list's state through a ReducerStore driven by ListAPIReducer and exposes commands as
 * methods. Subscribers get one event stream: reducer errors become ServiceFailure, and state
 * transitions become StateUpdate, with no-change transitions dropped. Construction sends ReadCache
 * at once, so reading the cache is always the first command queued.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.os.Looper
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID

class ListAPIService(
    listId: String,
    type: Int,
    networking: ListAPINetworking,
    bookshelfListParser: ListAPIParser,
    cache: ListAPICache,
    uuidSource: () -> UUID = { UUID.randomUUID() },
    looper: Looper = Looper.getMainLooper(),
    scheduler: Scheduler = UiScheduler.scheduler,
    disposeBag: CompositeDisposable,
) {

    private val events: Observable<Event>
    // Declared before store because the store's Reducer wraps reducer::reduce, and properties
    // initialise top to bottom.
    private val reducer = ListAPIReducer(listId, type, networking, scheduler, uuidSource, cache, bookshelfListParser, disposeBag)
    private val store = ReducerStore(ListAPIState(), Reducer(reducer::reduce), looper)

    init {
        events = Observable.merge(
            reducer.errors.map { Event.ServiceFailure(it) },
            store.valueObservable
                .filter { it.old != it.new }
                .map { Event.StateUpdate(it.old, it.new) }
        )

        // Immediately read cache
        store.send(ListAPICommand.ReadCache)
    }

    fun getEvents() = events
    // Reads the store's current value directly, without subscribing to events.
    val state get() = store.currentValue

    fun add(itemId: String) = store.send(ListAPICommand.Add(itemId))
    fun delete(itemId: String) = store.send(ListAPICommand.Delete(itemId))
    fun update() = store.send(ListAPICommand.StartUpdate)
}
