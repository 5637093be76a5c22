/*
 * Shows or hides a cover overlay container based on what the registered cover overlay provider
 * returns for a book's guid and display type; when no provider is registered, the container's
 * visibility is left unchanged.
 */
package fi.selbenix.booklibraryui

import android.view.View
import android.widget.TextView

import fi.selbenix.booklibraryui.metadata.Metadata

object BookCoverOverlayHandler {

    fun updateCoverOverlay(metadata: Metadata, containerView: View, type: BookCoverOverlayProvider.Type) {
        Provider.coverOverlayProvider?.let { coverOverlayProvider ->
            val overlayDescription = coverOverlayProvider.overlayForBookCover(metadata.guid, type)

            if (overlayDescription != null) {
                containerView.visibility = View.VISIBLE
                // Both TextView ids must exist inside the container, or the non-null assertion
                // throws.
                containerView.findViewById<TextView>(R.id.booklibraryuiBookListItemCoverOverlayTitle)!!.text = overlayDescription.title
                containerView.findViewById<TextView>(R.id.booklibraryuiBookListItemCoverOverlayDescription)!!.text = overlayDescription.description
            } else {
                containerView.visibility = View.GONE
            }
        }
    }
}
