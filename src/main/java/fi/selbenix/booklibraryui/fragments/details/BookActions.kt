/*
 * Shows the action bar's right button with the "more" icon and the given click listener only in
 * BOOK view mode, and hides it in any other mode.
 */
package fi.selbenix.booklibraryui.fragments.details

import android.view.View
import android.widget.ImageButton
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment

internal fun configureBookActionsButton(
    view: View,
    viewMode: BookDetailsFragment.ViewMode,
    onClickListener: View.OnClickListener
): View? {
    // Returns null without changing anything when the view has no such id or that view is not an
    // ImageButton.
    val actionBarRightButton: ImageButton =
        view.findViewById<View>(R.id.booklibraryui_action_bar_right_button) as? ImageButton
        ?: return null

    return if (viewMode == BookDetailsFragment.ViewMode.BOOK) {
        actionBarRightButton.visibility = View.VISIBLE
        actionBarRightButton.setImageResource(R.drawable.booklibraryui_action_bar_more)
        actionBarRightButton.setOnClickListener(onClickListener)
        actionBarRightButton
    } else {
        actionBarRightButton.visibility = View.GONE
        // The caller gets no button back in non-BOOK modes.
        null
    }
}
