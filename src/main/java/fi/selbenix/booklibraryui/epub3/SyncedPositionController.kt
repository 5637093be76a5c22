/*
 * Decides where an EPUB publication should open when reading positions are synced across devices.
 * It compares this device's position (or a caller-supplied override) with the latest position from
 * another device. If the two differ, it suspends behind an alert dialog until the user picks one.
 * Separately, it combines resume events with synced-position updates into one Unit stream, so
 * callers can react after either happens.
 */
package fi.selbenix.booklibraryui.epub3

import android.app.Activity
import android.app.AlertDialog
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.controllers.SyncedReadingPositionProvider
import fi.selbenix.booklibraryui.position.MediaType
import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.almostEquals
import fi.selbenix.common.extensions.isAlmostZero
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.readium.r2.shared.publication.Locator
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SyncedPositionController(private val syncedPositionProvider: SyncedReadingPositionProvider) {

    /**
     * A PublishSubject keeps no past values, so an onResume call made before
     * afterForegroundPositionUpdate is subscribed is not seen by that subscriber.
     */
    private val foregroundObservable: PublishSubject<Unit> = PublishSubject.create()

    /**
     * This observable emits values when publication is resumed and
     * when progress is synced from other devices.
     */
    fun afterForegroundPositionUpdate(): Observable<Unit> {
        // Because scan has a seed, it emits 0 as soon as it is subscribed, then 1, 2 and so on for
        // each resume. That lets combineLatest fire on synced updates before any resume has
        // happened.
        val resumeObservable = foregroundObservable.scan(0) { initial, _ -> initial + 1 }
        // combineLatest emits once both sources have produced a value, then again on every later
        // emission from either one. The counts and update values are thrown away, leaving a Unit
        // signal.
        return Observable.combineLatest(resumeObservable, syncedPositionProvider.updatedObservable(MediaType.EPUB)) { _, _ -> }
    }

    fun onResume() {
        foregroundObservable.onNext(Unit)
    }

    /**
     * Calling this method might show an alert to the user about choosing between
     * local and synced position. Depending on user choice this function returns
     * either local or synced position.
     */
    suspend fun position(documentGuid: Guid, localOverride: Locator?, activity: Activity): PositionChoiceResult {
        // A non-null override always wins, even when a stored position exists for this device.
        val thisDeviceLocator = localOverride ?: thisDeviceSyncedPosition(documentGuid)
        val otherDeviceLocator = syncedPosition(documentGuid)

        // If there's no recorded position on other devices, assume the position
        // passed to the publication is the user's chosen location:
        if (otherDeviceLocator == null) {
            // thisDeviceLocator may still be null here, so the caller can get a result with no
            // locator.
            return PositionChoiceResult(locator = thisDeviceLocator, didAskUser = false)
        }

        return alertForPositionChoice(thisDeviceLocator, otherDeviceLocator, activity)
    }

    private suspend fun alertForPositionChoice(
        thisDeviceLocator: Locator?,
        otherDeviceLocator: Locator,
        activity: Activity,
    ): PositionChoiceResult {
        // A null local locator makes this check fail, so the alert is still shown with the other
        // device's position.
        if (thisDeviceLocator?.getTotalProgressionPercent()?.almostEquals(otherDeviceLocator.getTotalProgressionPercent()) == true) {
            // This device position and other device position is for all intents and purposes the same.
            // No need to show an alert to the user.
            return PositionChoiceResult(locator = thisDeviceLocator, didAskUser = false)
        }

        // For example, if there is no local position and the other device is at 42.5, the
        // first-page message is used with "42.50". The ROOT locale keeps the decimal point the
        // same in every locale.
        val message =
            if (thisDeviceLocator == null || thisDeviceLocator.getTotalProgressionPercent().isAlmostZero()) {
                activity.getString(
                    R.string.books_position_choice_progress_message_this_first_page,
                    "%.2f".format(Locale.ROOT, otherDeviceLocator.getTotalProgressionPercent())
                )
            } else if (otherDeviceLocator.getTotalProgressionPercent().isAlmostZero()) {
                activity.getString(
                    R.string.books_position_choice_progress_message_other_first_page,
                    "%.2f".format(Locale.ROOT, thisDeviceLocator.getTotalProgressionPercent())
                )
            } else {
                activity.getString(
                    R.string.books_position_choice_progress_message,
                    "%.2f".format(Locale.ROOT, thisDeviceLocator.getTotalProgressionPercent()),
                    "%.2f".format(Locale.ROOT, otherDeviceLocator.getTotalProgressionPercent())
                )
            }

        // Each dialog path resumes the continuation once. Cancelling, for example with back or an
        // outside tap, gives the same result as "stay", but didAskUser is true.
        return suspendCoroutine { continuation ->
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.books_position_choice_title))
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.books_position_choice_buttons_jump)) { _, _ ->
                    continuation.resume(PositionChoiceResult(otherDeviceLocator, didAskUser = true))
                }
                .setNegativeButton(activity.getString(R.string.books_position_choice_buttons_stay)) { _, _ ->
                    continuation.resume(PositionChoiceResult(thisDeviceLocator, didAskUser = true))
                }
                .setOnCancelListener {
                    continuation.resume(PositionChoiceResult(thisDeviceLocator, didAskUser = true))
                }
                .create()
                .show()
        }
    }

    /**
     * This returns null when the provider has no record, or when the record has no epub3 locator.
     */
    private fun syncedPosition(guid: Guid): Locator? {
        val rawPosition = syncedPositionProvider.latestPositionOnOtherDevice(guid) ?: return null
        return rawPosition.epub3?.locator?.value
    }

    private fun thisDeviceSyncedPosition(guid: Guid): Locator? {
        val rawPosition = syncedPositionProvider.latestPositionOnThisDevice(guid) ?: return null
        return rawPosition.epub3?.locator?.value
    }
}
