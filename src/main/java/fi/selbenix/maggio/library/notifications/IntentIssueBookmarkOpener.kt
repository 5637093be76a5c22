/*
 * Detects an edition issue bookmark in intent extras and opens it by passing the
 * EditionOpeningInfo built from the bundle to EditionBookmarkOpener.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo

internal class IntentIssueBookmarkOpener {

    private val editionBookmarkOpener = EditionBookmarkOpener()

    fun openIssueFromIntent(intent: Intent) {
        val bundle = intent.extras ?: return
        val openingInfo = EditionOpeningInfo.fromBundle(bundle) ?: return
        editionBookmarkOpener.openIssue(openingInfo)
    }

    fun checkIssueBookmarkFromIntent(intent: Intent): Boolean {
        val bundle = intent.extras ?: return false

        // Bundle.getInt returns 0 for a missing key, so a bookmark needs a positive issue-page
        // together with either a guid or both a title and a product tag.
        val isByGuidValid = bundle.getString("issue-guid") != null &&
                bundle.getInt("issue-page") > 0

        val isByTitleValid = (bundle.getString("issue-title") != null &&
                bundle.getString("issue-product-tag") != null &&
                bundle.getInt("issue-page") > 0)

        return isByGuidValid || isByTitleValid
    }
}
