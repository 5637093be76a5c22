/*
 * For `$id` 0, a BooksMultiAnalytics receives a Triple argument and is routed to
 * BookLibraryController. Any other id passes an EditionsReaderController and an
 * EditionsReaderEvent to EditionsReaderController.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.analytics.BooksMultiAnalytics
import fi.selbenix.editions.reader.editions.EditionsReaderController
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent

// `$id` selects which of the merged lambda bodies runs.
class BookLibraryControllerLambda36(val `$id`: Int, val `$capturedVariable0`: Any) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (this.`$id`) {
        // The Triple must hold a MultiBook, a List of ArticleId and a Float, in that order.
        0 -> BookLibraryController.lambdai4DTMnK2OIcdqE6t4YqWtGjX7Ic(this.`$capturedVariable0` as BooksMultiAnalytics, p1 as Triple<MultiBook, List<ArticleId>, Float>)
        else -> EditionsReaderController.lambdao7SjuUXj_25P3uFbXoaOTFjJ8UI(this.`$capturedVariable0` as EditionsReaderController, p1 as EditionsReaderEvent)
    }
}
