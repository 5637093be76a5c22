package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

/**
 * A bookmarked e-paper page. Two bookmarks are the same when they point at the same page of the
 * same issue, whatever their description.
 */
class Bookmark(
    @SerializedName("description")
    val description: String,
    @SerializedName("issue_uuid")
    val issueUuid: String,
    @SerializedName("page_number")
    val pageNumber: Int,
    @SerializedName("thumbnail_url")
    val thumbnailUrl: String?,
) {
    override fun equals(other: Any?): Boolean =
        other is Bookmark && other.issueUuid == issueUuid && other.pageNumber == pageNumber

    override fun hashCode(): Int = issueUuid.hashCode() * 31 + pageNumber
}

/**
 * The app config's "maggio_bookmarks": the bookmarks endpoint.
 */
data class BookmarksConfiguration(
    @SerializedName("url")
    val url: String?,
)
