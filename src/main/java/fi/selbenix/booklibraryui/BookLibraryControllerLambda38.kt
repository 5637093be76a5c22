package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Optional

/**
 * The captures are fixed at construction. The three call arguments must arrive as player state,
 * then content provider, then positions, or a cast throws.
 */
class BookLibraryControllerLambda38(val `$capturedVariable0`: Context, val `$capturedVariable1`: ReadingListController, val `$capturedVariable2`: LastAccessedStore) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = BookLibraryController.registerLibraryFilterController(this.`$capturedVariable0`, this.`$capturedVariable1`, this.`$capturedVariable2`, p1 as Optional<AudioPlayerGateway.StateContainer>, p2 as AppContentProvider, p3 as BookPositions)
}
