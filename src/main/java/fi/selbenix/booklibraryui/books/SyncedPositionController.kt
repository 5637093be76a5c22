/*
 * Decides which reading position a book opens at when another device has synced a different one.
 * position picks this device's marker in order: the explicit marker, then this device's synced
 * marker, then the beginning. It then compares that marker with the other device's marker by page.
 * With no other-device marker or an equal page, the Single emits at once with a false flag.
 * Otherwise a dialog lets the user jump or stay, and the flag is true. Separately,
 * afterForegroundPositionUpdate combines onResume ticks with the provider's EPUB update stream.
 */
package fi.selbenix.booklibraryui.books

import android.app.Activity
import android.app.AlertDialog

import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.controllers.SyncedReadingPositionProvider
import fi.selbenix.booklibraryui.position.MediaType
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.Singles
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

class SyncedPositionController(private val syncedPositionProvider: SyncedReadingPositionProvider) {

    /**
     * Pulls the page mapper and current marker from the interactor and hands them to the general
     * overload.
     */
    fun position(
        readingListInteractor: ReadingInteractor,
        bookId: Guid,
        activity: Activity,
    ): Single<PositionChoiceResult> =
        position(
            pageForPositionMarker = readingListInteractor::getPageIndexForPositionMarker,
            bookId = bookId,
            marker = readingListInteractor.getCurrentPositionMarker(),
            activity = activity,
        )

    fun position(
        pageForPositionMarker: (PositionMarker) -> Int,
        bookId: Guid,
        marker: PositionMarker?,
        activity: Activity,
    ): Single<PositionChoiceResult> {

        val thisMarker = marker ?: thisDeviceSyncedPosition(bookId) ?: PositionMarker.beginningPositionMarker()
        // When no other device has a position there is nothing to choose between, so no dialog is
        // shown.
        val otherMarker = syncedPosition(bookId) ?: return Single.just(PositionChoiceResult(thisMarker, false))

        val thisPage = pageForPositionMarker(thisMarker)
        val otherPage = pageForPositionMarker(otherMarker)

        return alertForPositionChoice(thisMarker, thisPage, otherMarker, otherPage, activity)
    }

    private fun alertForPositionChoice(
        thisMarker: PositionMarker,
        thisPage: Int,
        otherMarker: PositionMarker,
        otherPage: Int,
        activity: Activity,
    ): Single<PositionChoiceResult> {

        // Markers that differ but fall on the same page are treated as equal, so no dialog is
        // shown.
        if (thisPage == otherPage) {
            return Single.just(PositionChoiceResult(thisMarker, false))
        }

        // Page indices are zero-based and shown plus one: thisPage 0 and otherPage 41 selects the
        // first-page message with page 42.
        val message = when {
            thisPage == 0 -> activity.getString(R.string.books_position_choice_message_this_first_page, otherPage + 1)
            otherPage == 0 -> activity.getString(R.string.books_position_choice_message_other_first_page, thisPage + 1)
            else -> activity.getString(R.string.books_position_choice_message, thisPage + 1, otherPage + 1)
        }

        // The Single emits only when a button calls fulfill, and both buttons set the flag to
        // true.
        return Singles.fromClosure { fulfill, _ ->
            AlertDialog.Builder(activity).setTitle(activity.getString(R.string.books_position_choice_title))
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.books_position_choice_buttons_jump)) { _, _ -> fulfill(PositionChoiceResult(otherMarker, true)) }
                .setNegativeButton(activity.getString(R.string.books_position_choice_buttons_stay)) { _, _ -> fulfill(PositionChoiceResult(thisMarker, true)) }
                .create()
                .show()
        }
    }

    /**
     * Only the EPUB part of the provider's position is used; a missing position or missing EPUB
     * part gives null.
     */
    private fun syncedPosition(guid: Guid) = syncedPositionProvider.latestPositionOnOtherDevice(guid)?.epub?.positionMarker

    private fun thisDeviceSyncedPosition(guid: Guid) = syncedPositionProvider.latestPositionOnThisDevice(guid)?.epub?.positionMarker

    /**
     * A PublishSubject keeps no value, so an onResume call made before anyone subscribes is lost.
     */
    private val foregroundObservable = PublishSubject.create<Unit>()

    fun afterForegroundPositionUpdate(): Observable<Unit> {
        // scan with a seed emits 0 at once, so combineLatest can fire on the first position update
        // even before any onResume.
        val foregroundTick = foregroundObservable.scan(0) { t, _ -> t + 1 }
        val positionUpdate = syncedPositionProvider.updatedObservable(MediaType.EPUB)
        // Emits after both sources have emitted, then again on each further resume tick or
        // position update.
        return Observable.combineLatest(foregroundTick, positionUpdate) { _, _ -> }
    }

    fun onResume() {
        foregroundObservable.onNext(Unit)
    }
}
