/*
 * Captures nothing; it casts the argument to an Optional and forwards it to a static
 * BookLibraryController method.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Optional

class BookLibraryControllerLambda25 : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = BookLibraryController.lambdavU04Mwx_7UkR5YeeLS4ly8W11Vs(p1 as Optional<Any?>)
}
