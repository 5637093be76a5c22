/*
 * Wraps the three kinds of sized feed entry and exposes their shared display item plus
 * article-derived flags. Titles and banner ads always count as first in their group and never as
 * inside a carousel.
 */
package fi.selbenix.maggio.library.n3k

sealed class SizedItem {
    data class Title(val item: TitleItem) : SizedItem()
    data class Article(val item: ArticleItem) : SizedItem()
    data class BannerAd(val item: BannerAdItem) : SizedItem()

    val displayItem: DisplayItem get() = when (this) {
        is Article -> item.displayItem
        is Title -> item.displayItem
        is BannerAd -> item.displayItem
    }

    val article: ArticleItem? get() = (this as? Article)?.item

    val isInsideCarousel: Boolean get() = (this as? Article)?.item?.articleInfo?.isInsideCarousel ?: false

    val isFirstInGroup: Boolean
        get() = when (this) {
            is Article -> item.articleInfo.isFirstInGroup
            is Title -> true
            is BannerAd -> true
        }
}
