/*
 * Captures nothing; it casts the argument to an Optional and forwards it to a static
 * BookLibraryController method.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Optional

class BookLibraryControllerLambda41 : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = BookLibraryController.lambdaNdjoXsLcdU2_el22jX8e7_QvuAs(p1 as Optional<Any?>)
}
