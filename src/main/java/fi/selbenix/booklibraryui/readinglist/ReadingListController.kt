/*
 * Keeps the reading list in step with the book library through the ReadingListStore attached by
 * setReadingListStore. Add and remove calls build a new ReadingList from the store's current one,
 * push it with update, and log one analytics event per changed guid. The store answers through
 * updateListener, which may delete books dropped from the list and then has the library notify its
 * listeners. Until a store is set, the other public members do nothing or return null or false.
 */
package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListItem
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional

class ReadingListController(private val bookLibrary: BookLibrary) {
    private var readingListStore: ReadingListStore? = null
    private val eventLogger = Provider.bookEventLogger

    /**
     * Registered on the current store. isForgetBooksEnabled decides whether guids dropped between
     * the old and new list are also deleted from the library; the library refresh runs in either
     * case.
     */
    private val updateListener: ReadingListDidUpdateListener =
        object : ReadingListDidUpdateListener {
            override fun onUpdate(
                readingList: ReadingList?,
                oldReadingList: ReadingList?,
                isForgetBooksEnabled: Boolean
            ) {
                if (isForgetBooksEnabled) {
                    deleteRemovedBooks(readingList, oldReadingList)
                }
                refreshLocalReadingList()
            }
        }

    private fun deleteRemovedBooks(readingList: ReadingList?, oldReadingList: ReadingList?) {
        // A difference needs both lists, so if either is null nothing is deleted; old [a, b, c]
        // and new [b] give removedGuids [a, c].
        if (readingList != null && oldReadingList != null) {
            val removedGuids = oldReadingList.bookGuids - readingList.bookGuids
            bookLibrary.delete(removedGuids)
        }
    }

    private fun updateReadingList(updated: ReadingList, previous: ReadingList?) {
        readingListStore?.update(updated, previous)
        // A null previous counts as an empty list, so every guid in updated is logged as added.
        postEventsOnReadingListUpdate(updated, previous ?: ReadingList(listOf()))
    }

    private fun postEventsOnReadingListUpdate(updated: ReadingList, previous: ReadingList) {
        // Previous [a, b] and updated [b, c] give added [c] and removed [a].
        val added = updated.bookGuids - previous.bookGuids
        val removed = previous.bookGuids - updated.bookGuids

        eventLogger.get { it: Optional<BookEventLogger> ->
            logReadingListUpdateEvents(
                added,
                removed,
                it,
            )
        }
    }

    fun addToReadingList(guids: Collection<Guid>) {
        val readingList = readingListStore?.readingList ?: return

        // Guids already on the list are skipped, so adding [a, b] to a list holding a appends only
        // b; if nothing is new, no update or events happen.
        val guidsToAdd = guids.filter { it !in readingList.bookGuids }
        if (guidsToAdd.isNotEmpty()) {
            updateReadingList(
                ReadingList(readingList.items + guidsToAdd.map { ReadingListItem.new(it) }),
                readingList,
            )
        }
    }

    fun clear() {
        readingListStore?.clear()
    }

    fun emptyListPlaceholder(): ReadingListHost.EmptyListPlaceholderStrings? {
        return readingListStore?.readingListHost?.emptyListPlaceholder()
    }

    val guids: List<Guid>?
        get() = readingListStore?.readingList?.bookGuids

    val hasReadingListStore: Boolean
        get() = readingListStore != null

    fun onEmptyListPlaceholderButtonClicked() {
        readingListStore?.readingListHost?.onEmptyListPlaceholderButtonClicked()
    }

    fun readingListContainsGuid(guid: Guid): Boolean {
        val readingList = readingListStore?.readingList ?: return false
        return readingList.bookGuids.orEmpty().contains(guid)
    }

    fun refreshLocalReadingList() {
        if (readingListStore?.readingList == null) return

        bookLibrary.notifyListenersOnLibraryUpdated()
    }

    fun refreshRemoteReadingList() {
        readingListStore?.refresh()
    }

    fun removeFromReadingList(guids: Collection<Guid>) {
        val readingList = readingListStore?.readingList ?: return

        updateReadingList(
            ReadingList(readingList.items.filterNot { guids.contains(it.guid) }),
            readingList,
        )

        // The books for every given guid are then deleted from the library, whether or not they
        // were on the list.
        bookLibrary.delete(guids)
    }

    fun setReadingListStore(readingListStore: ReadingListStore) {
        // Detaching from the previous store first stops it from still calling updateListener after
        // the switch.
        this.readingListStore?.removeListener(updateListener)
        this.readingListStore = readingListStore
        readingListStore.addListener(updateListener)
    }

    companion object {
        private fun logReadingListUpdateEvents(
            added: List<Guid>,
            removed: List<Guid>,
            eventLogger: Optional<BookEventLogger>
        ) {
            // Events are sent only when the Optional holds a logger, and added guids are logged
            // before removed ones.
            for (guid in added) {
                eventLogger.value?.logEvent("Did add book to reading list", guid)
            }

            for (guid in removed) {
                eventLogger.value?.logEvent("Did remove book from reading list", guid)
            }
        }
    }
}
