/*
 * Wraps a ReadingListHost as a ReadingListStore: the list is read from the host on each access,
 * updates go to the host and then to listeners, and clear and refresh do nothing.
 */
package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost

class ReadingListHostStore(override val readingListHost: ReadingListHost) : ReadingListStore {
    override val readingList: ReadingList?
        get() = readingListHost.readingList()

    private val listeners: MutableSet<ReadingListDidUpdateListener> = LinkedHashSet()

    override fun addListener(listener: ReadingListDidUpdateListener) {
        listeners.add(listener)
    }

    override fun clear() {
    }

    override fun refresh() {
    }

    override fun removeListener(listener: ReadingListDidUpdateListener) {
        listeners.remove(listener)
    }

    override fun update(readingList: ReadingList, previous: ReadingList?) {
        readingListHost.onDidUpdateReadingList(readingList, previous)

        // Iterating a copy lets listeners unregister during the callback; false means listeners
        // never delete books for these updates.
        listeners.toSet().forEach {
            it.onUpdate(readingList, previous, false)
        }
    }
}
