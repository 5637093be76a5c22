/*
 * Adapts a two-argument callback to BookDetailsFragment.updateActionsMenu. It casts the first
 * argument to Optional and the second to BookLibrary, and adds the metadata, menu controller and
 * activity fixed at construction.
 */
package fi.selbenix.booklibraryui.fragments

import androidx.fragment.app.FragmentActivity
import fi.selbenix.booklibraryui.controllers.BookActionsMenuController
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Optional

class ActionsMenuCombiner(
    private val metadata: Metadata,
    private val actionsMenuController: BookActionsMenuController,
    private val activity: FragmentActivity?,
) : Function2<Any?, Any?, Any?> {
    /**
     * An argument of any other type throws ClassCastException before the menu update runs. The
     * nullable activity is passed on unchanged.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return BookDetailsFragment.updateActionsMenu(
            metadata,
            actionsMenuController,
            activity,
            p1 as Optional<*>,
            p2 as BookLibrary,
        )
    }
}
