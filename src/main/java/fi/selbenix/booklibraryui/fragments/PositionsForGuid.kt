/*
 * Binds a fragment and a Guid so that each incoming BookPositions value is resolved through
 * BookDetailsFragment.positionsFor.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.common.Guid

class PositionsForGuid(private val bookDetailsFragment: BookDetailsFragment, private val guid: Guid) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? =
        BookDetailsFragment.positionsFor(guid, bookDetailsFragment, p1 as BookPositions)
}
