/*
 * Parcelable link area on an edition page: a rectangle, its target URL and the page ID.
 */
package fi.selbenix.editions.reader.editions

import android.graphics.RectF
import android.os.Parcelable

import fi.selbenix.editions.reader.model.ContentDataLink

import java.net.URL

import kotlinx.parcelize.Parcelize

@Parcelize
data class EditionsLink(
    val rect: RectF,
    val url: URL,
    val pageId: String,
) : Parcelable {

    companion object {

        /**
         * Keeps the link's area and url and adds the pageId passed in.
         */
        fun fromLegacyLink(pageId: String, link: ContentDataLink): EditionsLink =
            EditionsLink(link.area, link.url, pageId)
    }
}
