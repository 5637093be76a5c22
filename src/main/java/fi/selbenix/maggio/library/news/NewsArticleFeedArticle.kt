package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.util.UUID

/**
 * The article document from the article server: the HTML the reader shows, its assets and photos,
 * and the paywall fields. Every field has a default, so Gson builds it through the no-argument
 * constructor; rawValues holds all keys of the document.
 */
data class NewsArticleFeedArticle(
    @SerializedName("publisher_id")
    val publisherId: String = "",
    @SerializedName("content_hash")
    val contentHash: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("section_title")
    val sectionTitle: String? = null,
    @SerializedName("content_html_document")
    val contentHTMLDocument: String? = null,
    @SerializedName("assets")
    val assets: List<NewsAsset>? = null,
    @SerializedName("photos")
    val photoGalleries: List<List<NewsPhoto>>? = null,
    @SerializedName("share_link_url")
    val shareLinkUrl: String? = null,
    @SerializedName("access_entitlements")
    val accessEntitlements: List<String>? = null,
    @SerializedName("metered")
    val metered: Boolean? = null,
    @SerializedName("prefers_overlay_paywall")
    val prefersOverlayPaywall: Boolean = false,
) {
    @Transient
    var rawValues: Map<String, Any>? = null

    @Transient
    private var instanceUuid: UUID? = null

    /**
     * The document's keys as JSON, for the screen analytics.
     */
    val analyticsData: String?
        get() = rawValues?.let { Gson().toJson(it) }

    /**
     * Identifies this instance (not the article), e.g. to find it again from a photo gallery.
     */
    fun uuid(): UUID = instanceUuid ?: UUID.randomUUID().also { instanceUuid = it }

    /**
     * A feed article standing for this document.
     */
    fun makeArticle(): NewsArticle = NewsArticle(
        feedPublisherId = publisherId,
        title = title,
        sectionTitle = sectionTitle,
        contentHash = contentHash,
        photoGalleries = photoGalleries,
        assets = assets,
        rawValues = rawValues,
    )
}
