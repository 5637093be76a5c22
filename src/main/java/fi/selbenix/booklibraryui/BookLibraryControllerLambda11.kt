/*
 * For `$id` 0, the captured BookLibraryController and a Unit argument go to a static
 * BookLibraryController method. Any other id treats the argument as a Throwable and passes it,
 * with a PlaylistsNetworking, to PlaylistsNetworking.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.playlists.PlaylistsNetworking

// `$id` selects which of the merged lambda bodies runs.
class BookLibraryControllerLambda11(val `$id`: Int, val `$capturedVariable0`: Any) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (this.`$id`) {
        0 -> BookLibraryController.lambdaD3ZuhQCaLHUxl_Y9IJV_pOuCTPM(this.`$capturedVariable0` as BookLibraryController, p1 as Unit)
        else -> PlaylistsNetworking.lambdau0TXPSkW4VOrTVM_qJZIYhUrIEM(this.`$capturedVariable0` as PlaylistsNetworking, p1 as Throwable)
    }
}
