/*
 * Shows exactly one of the content, loading or error views for a ViewState and hides the other two
 * with GONE.
 */
package fi.selbenix.booklibraryui

import android.view.View
import fi.selbenix.booklibraryui.feed.ViewState

public fun updateViewsWithViewState(
    viewState: ViewState,
    view: View?,
    loadingView: View,
    errorView: View
) {
    // The content view may be null; in that case only the loading and error views change.
    when (viewState) {
        ViewState.CONTENT -> {
            view?.visibility = View.VISIBLE
            loadingView.visibility = View.GONE
            errorView.visibility = View.GONE
        }

        ViewState.LOADING -> {
            view?.visibility = View.GONE
            loadingView.visibility = View.VISIBLE
            errorView.visibility = View.GONE
        }

        ViewState.ERROR -> {
            view?.visibility = View.GONE
            loadingView.visibility = View.GONE
            errorView.visibility = View.VISIBLE
        }
    }
}
