package fi.selbenix.maggio.library.news.banner

import fi.selbenix.maggio.library.news.NewsItem

/**
 * A banner ad slot of a section feed, identified by its id.
 */
data class NewsBannerAd(val id: String) : NewsItem {
    override fun getItemType(): NewsItem.NewsItemType = NewsItem.NewsItemType.AD
}
