package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibrary

/**
 * It holds no state. p1 must be a BookLibrary or the cast throws.
 */
class BookLibraryControllerLambda20 : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = BookLibraryController.registerBookLibrary(p1 as BookLibrary)
}
