/*
 * For `$id` 0, a List of Edition and an AppContentProvider go to BookLibraryController. Any other
 * id hands a Throwable-taking callback and a Throwable argument to PositionSyncNetworking.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.position.PositionSyncNetworking

// `$id` selects which of the merged lambda bodies runs.
class BookLibraryControllerLambda4(val `$id`: Int, val `$capturedVariable0`: Any) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (this.`$id`) {
        0 -> BookLibraryController.lambdak3aFhUlW4ZLHWssTOmmyeL7wTtY(this.`$capturedVariable0` as List<Edition>, p1 as AppContentProvider)
        else -> PositionSyncNetworking.lambdaAINaAXgWrYBphPVfxQ2Cus6rOwQ(this.`$capturedVariable0` as Function1<Throwable, Unit>, p1 as Throwable)
    }
}
