package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Optional

/**
 * The captures are fixed at construction. The three call arguments must arrive as the read books
 * list store, then content provider, then positions, or a cast throws.
 */
class LibraryFilterControllerRegistration(val context: Context, val readingListController: ReadingListController, val lastAccessedStore: LastAccessedStore) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(readBooksListStore: Any?, appContentProvider: Any?, bookPositions: Any?): Any? = BookLibraryController.registerLibraryFilterController(this.context, this.readingListController, this.lastAccessedStore, readBooksListStore as Optional<*>, appContentProvider as AppContentProvider, bookPositions as BookPositions)
}
