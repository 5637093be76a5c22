/*
 * Exposes a local reading list built by merging the last known server list with the edits pending
 * in the event store. On construction it reads the server list from disk and computes the local
 * list. Refresh and update then go through localReadingListLoaded: they merge the pending edits
 * locally, push them to the server, and on success persist the new server list, drop the sent
 * edits and recompute. Listeners are notified only when the computed list of book GUIDs differs
 * from the previous one. All subscriptions are collected in disposeBag, which clear() empties.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.readinglist.ReadingListDidUpdateListener
import fi.selbenix.booklibraryui.readinglist.ReadingListStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

public class ReadingListSyncService internal constructor(
    private val networking: ReadingListSyncNetworking,
    private val serverDiskStore: ReadingListSyncServerDiskStore,
    private val eventStore: ReadingListEventStore,
    override val readingListHost: ReadingListHost,
) : ReadingListStore {

    /**
     * Holds the last list that was read from disk or returned by the server; it is null before the
     * first load and after clear().
     */
    private var serverReadingList: ReadingList? = null
    private var localReadingList: ReadingList? = null
    private val listeners = mutableSetOf<ReadingListDidUpdateListener>()
    /**
     * Set to true on every local computation, and refresh defers its work through get on this
     * wrapper.
     */
    private val localReadingListLoaded = ProviderSingleWrapper<Boolean>()

    private val didPerformNetworkUpdateSubject: PublishSubject<List<Guid>> = PublishSubject.create()
    public val didPerformNetworkUpdate: Observable<List<Guid>> = didPerformNetworkUpdateSubject
    private val disposeBag = CompositeDisposable()

    init {
        serverDiskStore.read().subscribeBy(onSuccess = {
            serverReadingList = it.value
            computeLocalReadingListAndNotify(serverReadingList)
        })
    }

    private fun computeLocalReadingListAndNotify(serverReadingList: ReadingList?) {
        // Passes null for the new edits, so only the edits already held by the event store are
        // merged over the given server list.
        eventStore.allEdits(null).subscribe {
            computeLocalReadingListAndNotify(serverReadingList, it)
        }.disposeIn(disposeBag)
    }

    override fun refresh() {
        refresh(null)
    }

    private fun refresh(edits: List<IdentifiedReadingListEdit>?) {
        localReadingListLoaded.get {
            performRefresh(edits)
        }
    }

    private fun computeLocalReadingListAndNotify(
        serverReadingList: ReadingList?,
        editEvents: List<IdentifiedReadingListEdit>?,
    ) {
        // Merges the edit events over the server list; the ReadingList and the GUID comparison are
        // both derived from this result.
        val localReadingListGuids = mergeReadingListEdits(editEvents, serverReadingList)
        val readingList = ReadingList(localReadingListGuids)
        val guidList = localReadingListGuids.map { it.guid }
        // When there is no previous local list the comparison is false, so the first computation
        // always notifies listeners.
        val hasSameGuids = guidList == localReadingList?.bookGuids
        val previousLocalReadingList = localReadingList
        localReadingList = readingList
        localReadingListLoaded.set(true)
        if (!hasSameGuids) {
            notifyListeners(readingList, previousLocalReadingList)
        }
    }

    private fun notifyListeners(readingList: ReadingList, previousReadingList: ReadingList?) {
        // Iterate over a copy so that listeners may unregister themselves while being notified.
        listeners.toSet().forEach {
            it.onUpdate(
                newReadingList = readingList,
                previousReadingList = previousReadingList,
                notifyLibrary = true,
            )
        }
    }

    /**
     * The callbacks that follow run only if the request succeeds. On error the failure is just
     * logged, and the sent edits are not removed from the event store.
     */
    private fun performNetworkingUpdate(edits: List<IdentifiedReadingListEdit>) {
        networking.update(edits).subscribeBy(
            onError = { error: Throwable ->
                Log.warn("Could not update reading list: $error")
            },
            onSuccess = { response: ReadingListResponse ->
                Log.debug { "Reading list updated" }
                val serverReadingList = response.readingList
                this.serverReadingList = serverReadingList
                serverDiskStore.save(serverReadingList)
                eventStore.removeEdits(edits)
                computeLocalReadingListAndNotify(serverReadingList)
                localReadingList?.bookGuids?.let { didPerformNetworkUpdateSubject.onNext(it) }
            },
        ).disposeIn(disposeBag)
    }

    private fun performRefresh(edits: List<IdentifiedReadingListEdit>?) {
        // The local list is recomputed before the request goes out, so listeners see the edits
        // without waiting for the network.
        eventStore.allEdits(edits).subscribe {
            computeLocalReadingListAndNotify(serverReadingList, it)
            performNetworkingUpdate(it)
        }.disposeIn(disposeBag)
    }

    override fun addListener(listener: ReadingListDidUpdateListener) {
        listeners.add(listener)
    }

    override fun clear() {
        // Disposing pending subscriptions first stops in-flight responses from writing server or
        // local state back after it has been reset.
        disposeBag.clear()
        serverDiskStore.save(ReadingList(emptyList()))
        eventStore.clear()
        serverReadingList = null
        localReadingList = null
    }

    override val readingList: ReadingList?
        get() = localReadingList

    override fun removeListener(listener: ReadingListDidUpdateListener) {
        listeners.remove(listener)
    }

    /**
     * Turns the difference between two lists into edits. For example, an old list [a, b] and a new
     * list [b, c] give ACTIVE for c and REMOVED for a, while b produces no edit. A null old list
     * counts as empty, so every GUID becomes ACTIVE. Each bookGuids is force-unwrapped, so a null
     * list throws here.
     */
    override fun update(readingList: ReadingList, oldReadingList: ReadingList?) {
        val previousReadingList = oldReadingList ?: ReadingList(emptyList())

        val newlyActiveBookGuids = readingList.bookGuids!! - previousReadingList.bookGuids!!
        val newlyActiveEdits =
            newlyActiveBookGuids.map { ReadingListEdit(it, ReadingListEdit.NewState.ACTIVE) }

        val newlyRemovedBookGuids = previousReadingList.bookGuids!! - readingList.bookGuids!!
        val newlyRemovedEdits =
            newlyRemovedBookGuids.map { ReadingListEdit(it, ReadingListEdit.NewState.REMOVED) }

        val edits = newlyActiveEdits + newlyRemovedEdits
        val identifiedEdits = edits.map { IdentifiedReadingListEdit(it) }
        refresh(identifiedEdits)
    }
}
