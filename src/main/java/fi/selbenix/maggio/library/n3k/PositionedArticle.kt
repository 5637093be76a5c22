/*
 * Pairs an article item with its computed frame, row start and sticky settings.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedArticle(
    val articleItem: ArticleItem,
    val positionedItem: PositionedItem,
    val startsNewRow: Boolean,
    val sticky: Sticky?
) {
    val isInsideCarousel: Boolean
        get() = articleItem.articleInfo.isInsideCarousel
}
