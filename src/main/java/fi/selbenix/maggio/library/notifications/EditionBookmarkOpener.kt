/*
 * openIssue hands the opening info to the navigation coordinator Provider currently holds. With
 * none set, it only logs, so the request is dropped, not queued.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo

/**
 * Opens an edition at a page over the current screen.
 */
internal class EditionBookmarkOpener {
    fun openIssue(openingInfo: EditionOpeningInfo) {
        val navigationCoordinator = Provider.navigationCoordinator.value
        if (navigationCoordinator == null) {
            Log.warn("No screen to open the edition on: $openingInfo")
            return
        }
        navigationCoordinator.openIssueBookmark(openingInfo)
    }
}
