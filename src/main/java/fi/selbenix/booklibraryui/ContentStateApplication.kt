/*
 * Applies the captured content state through the controller when called with an editions
 * InitCompletion; any other argument fails the cast.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.EditionsInitToken

class ContentStateApplication(val state: ContentState.State, val controller: BookLibraryController) : Function1<Any?, Any?> {
    override fun invoke(completion: Any?): Any? = BookLibraryController.applyContentState(this.controller, this.state, completion as EditionsInitToken.InitCompletion)
}
