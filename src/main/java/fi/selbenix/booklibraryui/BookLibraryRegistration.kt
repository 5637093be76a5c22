package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibrary

/**
 * It holds no state. bookLibrary must be a BookLibrary or the cast throws.
 */
class BookLibraryRegistration : Function1<Any?, Any?> {
    override fun invoke(bookLibrary: Any?): Any? = BookLibraryController.registerBookLibrary(bookLibrary as BookLibrary)
}
