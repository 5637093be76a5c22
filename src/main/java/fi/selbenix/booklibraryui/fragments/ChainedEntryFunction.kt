/*
 * Wraps a stored function as an RxJava Function and sends each applied value to one of two static
 * mappers: the library entry mapper in BookDetailsFragment or the license entry mapper in
 * OfflineLicenseStore.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.LibraryEntryMapper
import fi.selbenix.booklibraryui.audiobooks.LicenseEntryMapper
import fi.selbenix.booklibraryui.audiobooks.OfflineLicenseStore
import io.reactivex.functions.Function

// classId selects which of the two functions this instance runs
class ChainedEntryFunction(
    private val function: Function1<*, *>,
    private val classId: Int,
) : Function<Any?, Any?> {
    override fun apply(t: Any?): Any? =
        when (classId) {
            // Only 0 selects the library branch, and any other value falls to the license branch.
            // A stored function of the wrong type for the chosen branch throws ClassCastException.
            0 -> BookDetailsFragment.mapLibraryEntry(function as LibraryEntryMapper, t)
            else -> OfflineLicenseStore.applyLicenseEntryMapper(function as LicenseEntryMapper, t)
        }
}
