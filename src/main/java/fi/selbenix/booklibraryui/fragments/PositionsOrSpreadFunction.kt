/*
 * Holds one captured object and applies each argument either to book positions, through
 * BookDetailsFragment, or to spread matching, through EditionsReaderDynamicAdsViewModelUpdater.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater

// classId selects which of the two functions this instance runs
class PositionsOrSpreadFunction(private val classId: Int, private val captured: Any?) :
    Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? =
        when (classId) {
            // With 0, the captured object is Metadata and the argument is BookPositions. Any other
            // value compares two EditionsSpreadModel instances, so the captured object and the
            // argument must both be spreads.
            0 -> BookDetailsFragment.applyBookPositions(captured as Metadata, p1 as BookPositions)
            else -> EditionsReaderDynamicAdsViewModelUpdater.matchSpread(
                captured as EditionsSpreadModel,
                p1 as EditionsSpreadModel,
            )
        }
}
