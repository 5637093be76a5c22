/*
 * Describes one article's position in a feed and exposes it to expressions by name. The article is
 * wrapped so its own fields can be looked up, and the grouping enum becomes three boolean checks
 * for Kotlin callers.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle

data class ArticleInfo(
    val article: NewsArticle,
    val groupIndex: Int,
    val groupSize: Int,
    val indexInFeed: Int,
    val indexInGroup: Int,
    val isFirstInGroup: Boolean,
    val isLastInGroup: Boolean,
    val grouping: ArticleGrouping,
    val columnIndex: Int,
) : EvaluationNamespace {
    /**
     * Unknown names return null. The grouping can't be looked up by name; it is reachable only
     * through the properties below.
     */
    override operator fun get(name: String): Any? {
        when (name) {
            "article" -> return EvaluationNamespaceArticleWrapper(this.article)
            "groupIndex" -> return this.groupIndex
            "groupSize" -> return this.groupSize
            "indexInFeed" -> return this.indexInFeed
            "indexInGroup" -> return this.indexInGroup
            "isFirstInGroup" -> return this.isFirstInGroup
            "isLastInGroup" -> return this.isLastInGroup
            "columnIndex" -> return this.columnIndex
            else -> return null
        }
    }

    val isInsideCollection: Boolean
        get() {
            return this.grouping == ArticleGrouping.INSIDE_COLLECTION
        }

    val isInsideSmallGroup: Boolean
        get() {
            return this.grouping == ArticleGrouping.INSIDE_SMALL_GROUP
        }

    val isInsideCarousel: Boolean
        get() {
            return this.grouping == ArticleGrouping.INSIDE_CAROUSEL
        }
}
