/*
 * For `$id` 0, the captured value is cast to a List of Edition and the argument to a
 * BookMetadataProvider, and both go to BookLibraryController. Any other id passes a
 * LocalNews3000Fragment and a Unit argument to that fragment class.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment

// `$id` selects which of the merged lambda bodies runs.
class BookLibraryControllerLambda13(val `$id`: Int, val `$capturedVariable0`: Any) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (this.`$id`) {
        0 -> BookLibraryController.lambda6DDCck6Om9mIUqpL6U0j2ZRZXrw(this.`$capturedVariable0` as List<Edition>, p1 as BookMetadataProvider)
        else -> LocalNews3000Fragment.lambdarbdLU_LEzNexVffBTnIcHoZy9_Y(this.`$capturedVariable0` as LocalNews3000Fragment, p1 as Unit)
    }
}
