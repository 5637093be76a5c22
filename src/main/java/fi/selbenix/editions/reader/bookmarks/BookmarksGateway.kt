/*
 * Host-app bookmark store keyed by page number and issue UUID string; lookup answers at once,
 * while adding and removing report success later through the callback.
 */
package fi.selbenix.editions.reader.bookmarks

/**
 * Bookmarks of edition pages, kept by the host app.
 */
interface BookmarksGateway {
    fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean

    fun addBookmark(pageNumber: Int, title: String, issueUuid: String, completion: BookmarksGatewayCallback)

    fun removeBookmark(pageNumber: Int, issueUuid: String, completion: BookmarksGatewayCallback)

    fun interface BookmarksGatewayCallback {
        fun onRequestFinished(success: Boolean)
    }
}
