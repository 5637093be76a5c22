package fi.selbenix.maggio.library.ui.editions

import android.os.Bundle
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * An edition page to open: the edition by its id, or by its title and product tag.
 */
@Parcelize
data class EditionOpeningInfo(
    val issueGuid: String?,
    val issueTitle: String?,
    val issueProductTag: String?,
    val page: Int,
) : Parcelable {
    companion object {
        /**
         * Reads "issue-guid" or "issue-title" + "issue-product-tag", and "issue-page"; null when
         * the bundle names no edition.
         */
        fun fromBundle(bundle: Bundle): EditionOpeningInfo? {
            val guid = bundle.getString("issue-guid")
            val title = bundle.getString("issue-title")
            val productTag = bundle.getString("issue-product-tag")
            if (guid == null && (title == null || productTag == null)) return null
            return EditionOpeningInfo(guid, title, productTag, bundle.getInt("issue-page", 1))
        }
    }
}
