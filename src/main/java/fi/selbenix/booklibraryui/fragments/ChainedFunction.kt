/*
 * Wraps a stored function as an RxJava Function and routes each value either to
 * BookDetailsFragment.mapBookPositions or to OfflineLicenseStore.applyLicenseMapper.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.audiobooks.LicenseMapper
import fi.selbenix.booklibraryui.audiobooks.OfflineLicenseStore
import io.reactivex.functions.Function

// classId selects which of the two functions this instance runs
class ChainedFunction(
    private val function: Function1<*, *>,
    private val classId: Int,
) : Function<Any?, Any?> {
    override fun apply(t: Any?): Any? =
        when (classId) {
            // Only 0 reaches this branch, and any other value uses the license mapper. Each branch
            // casts the function, so a mismatched pairing throws ClassCastException.
            0 -> BookDetailsFragment.mapBookPositions(function as PositionsOrSpreadFunction, t)
            else -> OfflineLicenseStore.applyLicenseMapper(function as LicenseMapper, t)
        }
}
