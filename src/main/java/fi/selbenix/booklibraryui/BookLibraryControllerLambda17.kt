/*
 * For `$id` 0, a BookLibraryController receives a Boolean argument. Any other id gives an
 * ActionBarUpdatingFragment an AudioPlayerGateway.StateContainer argument, and both are routed to
 * static methods of their own classes.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment

// `$id` selects which of the merged lambda bodies runs.
class BookLibraryControllerLambda17(val `$id`: Int, val `$capturedVariable0`: Any) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (this.`$id`) {
        0 -> BookLibraryController.lambdawEcv8PNzYD7Y0FN3qiQnfwKfz_I(this.`$capturedVariable0` as BookLibraryController, p1 as Boolean)
        else -> ActionBarUpdatingFragment.lambdafCVUbG2N0EDW3dMZJnKgs2EpQ4k(this.`$capturedVariable0` as ActionBarUpdatingFragment, p1 as AudioPlayerGateway.StateContainer)
    }
}
