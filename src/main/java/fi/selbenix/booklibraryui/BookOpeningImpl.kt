/*
 * Default opening hook that does nothing once a book is opened and passes the unchanged policy
 * back through the callback.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.Book

/**
 * BookOpening implementation that keeps the current policy.
 */
class BookOpeningImpl : fi.selbenix.booklibraryui.BookOpening {

    override fun onDidOpenBook(book: Book, mediaType: BookType) = Unit

    override fun onWillOpenBook(book: Book, currentPolicy: BookOpeningPolicy, callback: (BookOpeningPolicy) -> Unit) {
        callback(currentPolicy)
    }

}
