package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.EditionsInitToken

/**
 * The constructor takes the state first, but the call passes the controller first.
 */
class BookLibraryControllerLambda32(val `$capturedVariable1`: ContentState.State, val `$capturedVariable0`: BookLibraryController) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = BookLibraryController.applyContentState(this.`$capturedVariable0`, this.`$capturedVariable1`, p1 as EditionsInitToken.InitCompletion)
}
