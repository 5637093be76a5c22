/*
 * Declares the store that holds the current reading list and tells registered
 * ReadingListDidUpdateListener instances about updates.
 */
package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost

interface ReadingListStore {
    val readingList: ReadingList?

    val readingListHost: ReadingListHost

    fun clear()

    fun update(readingList: ReadingList, previous: ReadingList?)

    fun refresh()

    fun addListener(listener: ReadingListDidUpdateListener)

    fun removeListener(listener: ReadingListDidUpdateListener)
}
