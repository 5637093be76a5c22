/*
 * For `$id` 0, the captured BookLibraryController and a Unit argument go to a static
 * BookLibraryController method. Any other id sends a CatalogDatabase and a String argument to a
 * static CatalogDatabase method.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.editions.internal.provider.CatalogDatabase

// `$id` selects which of the merged lambda bodies runs.
class BookLibraryControllerLambda10(val `$id`: Int, val `$capturedVariable0`: Any) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (this.`$id`) {
        0 -> BookLibraryController.lambdatAPtZXfinCAMrc297Pz85un7tJg(this.`$capturedVariable0` as BookLibraryController, p1 as Unit)
        else -> CatalogDatabase.lambdaYwR_xQwTy87Qxok0VCzYtLLOESs(this.`$capturedVariable0` as CatalogDatabase, p1 as String)
    }
}
