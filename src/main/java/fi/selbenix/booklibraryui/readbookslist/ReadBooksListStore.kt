/*
 * Keeps the user's read-books list as a server copy plus pending local edits. The local view is
 * derived by merging the two, and changes are sent to the server. At start the server list is read
 * from disk and merged with stored edits, which opens the localBookCompletionsLoaded gate. refresh
 * and setCompleted wait on that gate, store new edits, recompute the local list, then push the
 * edits to the server. A successful push saves the returned list, drops the sent edits and merges
 * again. didChange fires whenever the merged guid order differs from the previous one.
 */
package fi.selbenix.booklibraryui.readbookslist

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.readinglist.sync.IdentifiedReadingListEdit
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEdit
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEventStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncNetworking
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncServerDiskStore
import fi.selbenix.booklibraryui.readinglist.sync.mergeReadingListEdits
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class ReadBooksListStore internal constructor(
    private val networking: ReadingListSyncNetworking,
    private val serverDiskStore: ReadingListSyncServerDiskStore,
    private val eventStore: ReadingListEventStore
) {
    /**
     * Null until the first merge and again after clear.
     */
    private var localReadBooksList: ReadingList? = null
    internal var serverReadBooksList: ReadingList? = null
        private set
    private val didChangeSubject = PublishSubject.create<Unit>()
    private val disposeBag = CompositeDisposable()
    /**
     * After each merge this holds only true entries. setCompleted may add false entries, which the
     * next merge drops.
     */
    private var completedBooks: MutableMap<Guid, Boolean> = mutableMapOf()
    /**
     * This gate is set by the first merge and is not reset by clear.
     */
    private val localBookCompletionsLoaded = ProviderSingleWrapper<Boolean>()

    init {
        serverDiskStore.read().subscribeBy(
            onSuccess = { bookCompletions ->
                serverReadBooksList = bookCompletions.value
                computeLocalReadBooksListAndNotify(serverReadBooksList)
            }
        )
    }

    private fun computeLocalReadBooksListAndNotify(serverReadBookList: ReadingList?) {
        eventStore.allEdits(null).subscribe { edits ->
            computeLocalReadBooksListAndNotify(serverReadBookList, edits)
        }.disposeIn(disposeBag)
    }

    private fun computeLocalReadBooksListAndNotify(
        serverReadBookList: ReadingList?,
        edits: List<IdentifiedReadingListEdit>
    ) {
        val merged = mergeReadingListEdits(edits, serverReadBookList)
        val localReadBooksList = ReadingList(merged)
        // The comparison is order-sensitive. On the first merge the previous list is null, so the
        // result is false and observers are always notified.
        val listUnchanged = (merged.map { it.guid } == this.localReadBooksList?.bookGuids)

        this.localReadBooksList = localReadBooksList

        this.completedBooks = localReadBooksList.bookGuids.associateWith { true }.toMutableMap()

        this.localBookCompletionsLoaded.set(true)

        if (!listUnchanged) {
            didChangeSubject.onNext(Unit)
        }
    }

    /**
     * The local merge runs before the network call, so the UI reflects edits even if the upload
     * fails.
     */
    private fun performRefresh(edits: List<IdentifiedReadingListEdit>?) {
        val subscribe = eventStore.allEdits(edits).subscribe { localEdits ->

            // First this is saved to local (in memory)
            computeLocalReadBooksListAndNotify(this.serverReadBooksList, localEdits)

            // Once defined and saved locally, we perform a networking update to send client edits to server.
            performNetworkingUpdate(localEdits)
        }
        subscribe.disposeIn(disposeBag)
    }

    /**
     * Edits are removed from the event store only after the server accepts them; on error they
     * stay there. On success, the final merge uses allEdits(null), so any edits still pending are
     * reapplied over the new server list.
     */
    private fun performNetworkingUpdate(newEdits: List<IdentifiedReadingListEdit>) {
        val bookListToSave = networking.update(newEdits).subscribeBy(
            onError = {
                Log.warn("Could not update read books list: $it")
            },
            onSuccess = { client ->
                Log.debug { "Read books list updated" }
                serverReadBooksList = client.readingList
                serverDiskStore.save(client.readingList)
                eventStore.removeEdits(edits = newEdits)
                computeLocalReadBooksListAndNotify(client.readingList)
            }
        )
        bookListToSave.disposeIn(disposeBag)
    }

    /**
     * This adds no new edits and only resends whatever the event store already holds.
     */
    fun refresh() {
        refresh(null)
    }

    private fun refresh(edits: List<IdentifiedReadingListEdit>?) {
        localBookCompletionsLoaded.get {
            performRefresh(edits)
        }
    }

    fun clear() {
        // This disposes pending subscriptions, including an in-flight upload, so its reply cannot
        // repopulate the cleared state.
        disposeBag.clear()

        serverDiskStore.save(ReadingList(listOf()))
        eventStore.clear()

        serverReadBooksList = null
        localReadBooksList = null
        completedBooks = mutableMapOf()
    }

    val didChange:Observable<Unit> get() = didChangeSubject

    fun isCompleted(guid: Guid): Boolean {
        return completedBooks[guid] ?: false
    }

    fun setCompleted(guids: Collection<Guid>, completed: Boolean) {
        // The previous state comes from the merged list, not from completedBooks. Before the first
        // merge it is empty, so every true guid becomes an ACTIVE edit.
        val previousActiveGuids = localReadBooksList?.bookGuids?.toList() ?: listOf()

        guids.forEach {
            completedBooks[it] = completed
        }

        val activeGuids = completedBooks.filter { it.value }.map { it.key }

        // Example: with list [A,B], setCompleted([B,C], false) leaves active [A]. That yields no
        // ACTIVE edits and REMOVED for B only; C was never active, so it produces nothing.
        val activeEdits = (activeGuids - previousActiveGuids).map {
            ReadingListEdit(it, ReadingListEdit.NewState.ACTIVE)
        }

        val removedEdits = (previousActiveGuids - activeGuids).map {
            ReadingListEdit(it, ReadingListEdit.NewState.REMOVED)
        }

        val edits = (activeEdits + removedEdits).map {
            IdentifiedReadingListEdit(it)
        }

        // The edit list may be empty, and refresh still runs and pushes any stored edits.
        refresh(edits)
    }
}
