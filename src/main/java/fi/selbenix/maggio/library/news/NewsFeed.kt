/*
 * Holds one parsed news feed and derives lazily computed, filtered views of its items, each built
 * once per instance on first read. Reading articles or visibleItems writes this feed's url into
 * every article they contain, including nested children. That write mutates the shared item
 * objects, so the url is already in place for whichever of the two views is read first.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

data class NewsFeed(
    val url: String? = null,
    val contentHash: String? = null,
    @SerializedName("articles") val items: List<NewsItem>? = null,
    @SerializedName("section") val section: NewsFeedSection? = null,
    val contentFilePath: String? = null,
    @SerializedName("asset") val asset: String? = null
) {

    /**
     * Banner ads and other item types are left out here, and only the kept articles receive the
     * feed url.
     */
    val articles: List<NewsArticle>? by lazy {
        val newsArticles: List<NewsArticle>? = items?.filterIsInstance(NewsArticle::class.java)
        newsArticles?.forEach {
            injectUrlInArticle(it, url)
        }
        newsArticles
    }

    val bannerAds: List<NewsBannerAd>? by lazy {
        items?.filterIsInstance(NewsBannerAd::class.java)
    }

    // Banner ads and articles with a list layout style; everything else is hidden.
    val visibleItems: List<NewsItem>? by lazy {
        val newsItems: List<NewsItem>? = items?.filter {
            when (it) {
                is NewsBannerAd -> true
                is NewsArticle -> it.listLayoutStyleType != NewsListCellLayoutStyle.NONE
                else -> false
            }
        }
        // This runs again for articles that articles may already have stamped, writing the same
        // url, which is harmless.
        newsItems?.forEach {
            if (it is NewsArticle) {
                injectUrlInArticle(it, url)
            }
        }
        newsItems
    }

    /**
     * Sets the url on the whole subtree, depth first, so child articles opened from a parent also
     * know their source feed.
     */
    private fun injectUrlInArticle(article: NewsArticle, feedUrl: String?) {
        article.sourceFeedUrl = feedUrl
        article.children?.forEach { injectUrlInArticle(it, feedUrl) }
    }
}
