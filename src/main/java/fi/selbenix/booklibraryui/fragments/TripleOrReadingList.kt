/*
 * Holds two captured values and applies each argument either to the fragment's triple handler or
 * to a merge of reading lists. The public previous value is exposed for other code to read.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Optional

// classId selects which of the two functions this instance runs
class TripleOrReadingList(val previous: Any?, private val classId: Int, private val other: Any?) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? =
        when (classId) {
            // With 0, previous must be the fragment, other the Metadata, and the argument a
            // Triple. Any other value merges two lists with an Optional, passing previous first
            // and other second.
            0 -> BookDetailsFragment.onTriple(
                previous as BookDetailsFragment,
                other as Metadata,
                p1 as Triple<*, *, *>,
            )
            else -> ReadingListController.mergeReadingLists(
                previous as List<*>,
                other as List<*>,
                p1 as Optional<*>,
            )
        }
}
