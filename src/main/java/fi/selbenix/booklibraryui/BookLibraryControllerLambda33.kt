package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.OfflineLicenseStore
import fi.selbenix.common.Log

// `$id` selects which of the merged lambda bodies runs.
class BookLibraryControllerLambda33(val `$id`: Int) : Log.LogMessage {
    /**
     * Any id but 0 yields the OfflineLicenseStore text. Nothing is captured.
     */
    override fun message(): String {
        return when (this.`$id`) {
            0 -> BookLibraryController.appconfigUnavailableMessage() 
            else -> OfflineLicenseStore.lambday5_Uv_KxP56__267SG9f6QgByVw()
        }
    }
}
