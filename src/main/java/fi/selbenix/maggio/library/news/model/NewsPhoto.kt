/*
 * Describes one news photo, filled from JSON by Gson and passed between Android components as a
 * Parcelable. writeToParcel and createFromParcel must keep the same field order and types.
 * matchesUrl decides whether a URL refers to this photo, using the base URL that the shared
 * article URL factory builds for an article.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import com.google.gson.annotations.SerializedName

data class NewsPhoto(
    @SerializedName("remote_url")
    val url: String,

    @SerializedName("caption")
    val caption: String?,

    @SerializedName("local_name")
    val localName: String?,

    @SerializedName("publisher_remote_url")
    val publisherUrl: String?,

    @SerializedName("required_by_html")
    val requiredByHtml: Boolean,

    @SerializedName("analytics_data")
    val analyticsData: String?,

    @SerializedName("scale_to_device_dimensions")
    val canScale: Boolean
) : Parcelable {

    /**
     * Matches if url equals publisherUrl, or if url ends with the article's base URL followed by
     * localName. Example: with base URL B and localName p.jpg, any url ending in Bp.jpg matches.
     */
    fun matchesUrl(url: String, articleId: NewsArticleIdentification): Boolean {
        val baseUrl = Provider.static.newsArticleHttpUrlFactory.articleBaseUrl(
            articleId.publisherId,
            articleId.contentHash)
        return this.publisherUrl == url || url.endsWith(baseUrl + localName)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(url)
            writeString(caption)
            writeString(localName)
            writeString(publisherUrl)
            // Booleans travel as ints, 1 or 0, and are read back as readInt() != 0.
            writeInt(if (requiredByHtml) 1 else 0)
            writeString(analyticsData)
            writeInt(if (canScale) 1 else 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<NewsPhoto> {
        override fun createFromParcel(source: Parcel): NewsPhoto {
            return source.run {
                // Only url is asserted non-null, because it is the only non-nullable String this
                // class writes.
                NewsPhoto(
                    url = readString()!!,
                    caption = readString(),
                    localName = readString(),
                    publisherUrl = readString(),
                    requiredByHtml = readInt() != 0,
                    analyticsData = readString(),
                    canScale = readInt() != 0)
            }
        }

        override fun newArray(size: Int): Array<NewsPhoto?> {
            return arrayOfNulls(size)
        }
    }
}
