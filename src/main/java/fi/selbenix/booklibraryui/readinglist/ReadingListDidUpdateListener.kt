package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.model.ReadingList

interface ReadingListDidUpdateListener {
    /**
     * Both the new and the previous list are passed, so listeners can compare them.
     */
    fun onUpdate(newReadingList: ReadingList?, previousReadingList: ReadingList?, notifyLibrary: Boolean)
}
