/*
 * Three targets are chosen by `$id`. Id 0 hands a BookLibraryController a download's
 * CompositionAvailability. Id 1 gives a PositionSyncLocalStore an argument that is itself a
 * callback taking ContentPositions. Any other id passes a SingleSubject of SomeEditionsItem and a
 * Throwable to LocalNewsFeedProvider.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.position.ContentPositions
import fi.selbenix.booklibraryui.position.PositionSyncLocalStore
import fi.selbenix.maggio.library.localnews.LocalNewsFeedProvider
import io.reactivex.subjects.SingleSubject

// `$id` selects which of the merged lambda bodies runs.
class BookLibraryControllerLambda24(val `$id`: Int, val `$capturedVariable0`: Any) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (this.`$id`) {
        0 -> BookLibraryController.onAppContentDownloaded(this.`$capturedVariable0` as BookLibraryController, p1 as AppContentDownload.CompositionAvailability)
        1 -> PositionSyncLocalStore.lambdadA2fDdoJ8Cm_O_teEmhCQSdgRsM(this.`$capturedVariable0` as PositionSyncLocalStore, p1 as Function1<ContentPositions, Unit>)
        else -> LocalNewsFeedProvider.lambda0anNx0jet2t7Bp88jdr1TR_0Hxc(this.`$capturedVariable0` as SingleSubject<SomeEditionsItem>, p1 as Throwable)
    }
}
