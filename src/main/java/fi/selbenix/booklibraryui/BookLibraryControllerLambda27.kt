/*
 * For `$id` 0, a BookLibraryController receives a Boolean argument. Any other id casts the
 * captured value to a callback on ContentPositions and hands it a ContentPositions argument
 * through PositionSyncLocalStore.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.position.ContentPositions
import fi.selbenix.booklibraryui.position.PositionSyncLocalStore

// `$id` selects which of the merged lambda bodies runs.
class BookLibraryControllerLambda27(val `$id`: Int, val `$capturedVariable0`: Any) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (this.`$id`) {
        0 -> BookLibraryController.lambdazMt8H6PMUlEuCsOMdGEjvHAOLOc(this.`$capturedVariable0` as BookLibraryController, p1 as Boolean)
        else -> PositionSyncLocalStore.lambdaZz201JSUWG0td89DXYydL6v63CM(this.`$capturedVariable0` as Function1<ContentPositions, Unit>, p1 as ContentPositions)
    }
}
