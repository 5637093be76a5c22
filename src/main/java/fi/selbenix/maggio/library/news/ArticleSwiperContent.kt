/*
 * Bundles a section's articles, its title and an optional content file path so they can be passed
 * through a Parcel.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable

data class ArticleSwiperContent(
    val articles: List<NewsArticle>,
    val sectionTitle: String,
    var contentFilePath: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Writes a count, then each article, then the title and the path; createFromParcel must read
     * them in exactly this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(articles.size)
        articles.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(sectionTitle)
        dest.writeString(contentFilePath)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ArticleSwiperContent> {
            override fun createFromParcel(parcel: Parcel): ArticleSwiperContent {
                // The leading count says how many NewsArticle entries come before the two strings,
                // e.g. 2 means two articles, then the title, then the path.
                val items = parcel.readInt()
                val articles = mutableListOf<NewsArticle>()
                repeat(items) {
                    articles.add(NewsArticle.CREATOR.createFromParcel(parcel))
                }
                return ArticleSwiperContent(
                    articles,
                    parcel.readString()!!,
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<ArticleSwiperContent?> {
                return arrayOfNulls(size)
            }
        }
    }
}
