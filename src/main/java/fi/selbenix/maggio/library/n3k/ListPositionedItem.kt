/*
 * Wraps each kind of positioned list entry in one sealed type, so a row can hold mixed entries and
 * any entry's PositionedItem is reachable through positionedItem.
 */
package fi.selbenix.maggio.library.n3k

sealed class ListPositionedItem {
    data class Article(val positionedArticle: PositionedArticle) : ListPositionedItem()
    data class SectionTitle(val title: PositionedSectionTitle) : ListPositionedItem()
    data class EmptyVerticalSpace(val emptyVerticalSpace: PositionedEmptyVerticalSpace) : ListPositionedItem()
    data class BannerAd(val bannerAd: PositionedBannerAd) : ListPositionedItem()

    /**
     * Null for every kind except Article.
     */
    val article: PositionedArticle?
        get() = (this as? Article)?.positionedArticle
    val positionedItem: PositionedItem
        get() = when (this) {
            is Article -> positionedArticle.positionedItem
            is SectionTitle -> title.positionedItem
            is BannerAd -> bannerAd.positionedItem
            is EmptyVerticalSpace -> emptyVerticalSpace.positionedItem
        }
}
