package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.booklibraryui.model.ReadingList

/** Data object holding the Reading List items */
data class ReadingListResponse(val items: List<ReadingListItem>?) {
    /**
     * A null items list gives an empty reading list.
     */
    val readingList: ReadingList
        get() = ReadingList(this.items.orEmpty())
}
