/*
 * Captures nothing; it casts the argument to BookLibrary and forwards it to a static
 * BookLibraryController method.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibrary

class BookLibraryControllerLambda40 : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = BookLibraryController.lambdakPlbkN47GKt7L8CaScSlSwVsrbw(p1 as BookLibrary)
}
