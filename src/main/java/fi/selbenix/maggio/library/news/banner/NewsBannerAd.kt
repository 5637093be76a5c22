package fi.selbenix.maggio.library.news.banner

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.NewsItem

/**
 * A banner ad slot of a section feed (`{"type": "banner_ad", "id": …, "ad_provider": …,
 * "ad_data": {…}}`); the ad data goes to the provider's plug-in as JSON text.
 */
data class NewsBannerAd(
    @SerializedName("id")
    val id: String,
    @SerializedName("ad_provider")
    val adProvider: String? = null,
    @SerializedName("ad_data")
    private val adDataJson: JsonElement? = null,
) : NewsItem {
    val adData: String?
        get() = adDataJson?.toString()

    override fun getItemType(): NewsItem.NewsItemType = NewsItem.NewsItemType.AD
}
