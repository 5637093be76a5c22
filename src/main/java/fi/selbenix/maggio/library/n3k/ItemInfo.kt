/*
 * Data types that flow through list layout: the input entries (articles, titles, banner ads), how
 * they are grouped, the outcome of layout selection, and the items positioned on the grid.
 * TitleInfo and BannerAdInfo implement EvaluationNamespace so layout expressions can read their
 * fields by name. An unknown name reads as null rather than raising an error.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.banner.NewsBannerAd

/**
 * One entry of the list to lay out: an article, a title introducing a group, or a banner ad.
 */
sealed class ItemInfo {
    data class Article(val info: ArticleInfo) : ItemInfo()
    data class Title(val info: TitleInfo) : ItemInfo()
    data class BannerAd(val info: BannerAdInfo) : ItemInfo()
}

enum class ArticleGrouping {
    INSIDE_CAROUSEL,
    INSIDE_COLLECTION,
    INSIDE_SMALL_GROUP,
    UNGROUPED,
}

enum class TitleType {
    CAROUSEL,
    COLLECTION,
    SMALL_LIST_GROUP,
}

/**
 * Visible to expressions as self.titleInfo; type reads as "carousel", "collection" or
 * "small_list_group".
 */
data class TitleInfo(
    val title: String,
    val subtitle: String?,
    val iconAsset: String?,
    val type: TitleType,
    val articleInfo: ArticleInfo,
) : EvaluationNamespace {
    /**
     * Lookup uses the exact, case-sensitive name, so "Title" gives null.
     */
    override fun get(name: String): Any? = when (name) {
        "title" -> title
        "subtitle" -> subtitle
        "iconAsset" -> iconAsset
        "type" -> type.name.lowercase()
        "articleInfo" -> articleInfo
        else -> null
    }
}

data class BannerAdInfo(val bannerAd: NewsBannerAd) : EvaluationNamespace {
    /**
     * Only "id" is exposed; any other name reads as null.
     */
    override fun get(name: String): Any? = if (name == "id") bannerAd.id else null
}

data class ArticleItem(val articleInfo: ArticleInfo, val displayItem: DisplayItem) {
    /**
     * Builds a new identification from the article on each access instead of storing one.
     */
    val articleId: NewsArticleIdentification
        get() = NewsArticleIdentification(articleInfo.article)
}

data class TitleItem(val titleInfo: TitleInfo, val displayItem: DisplayItem)

data class BannerAdItem(val bannerAdInfo: BannerAdInfo, val displayItem: DisplayItem)

/**
 * Besides a chosen ItemLayout, there are two outcomes without data, Ignore and NotFound, which
 * callers tell apart.
 */
sealed class SelectedLayout {
    data class Layout(val itemLayout: ItemLayout) : SelectedLayout()
    object Ignore : SelectedLayout()
    object NotFound : SelectedLayout()
}

/**
 * A sized item with its row and column in the list grid.
 */
data class ColumnPositionedItem(
    val item: SizedItem,
    val displayItem: DisplayItem,
    val startsNewRow: Boolean,
    val isInsideCarousel: Boolean,
    val isFirstInGroup: Boolean,
    val column: Int,
    val row: Int,
    val sticky: Sticky?,
)

/**
 * Rows of positioned items, plus at most one sticky item kept outside the rows.
 */
data class PlacementOutput(
    val rows: List<List<ListPositionedItem>>,
    val stickyItem: ListPositionedItem?,
)

data class PositionedSectionTitle(val titleItem: TitleItem, val positionedItem: PositionedItem)

data class PositionedBannerAd(val bannerAdItem: BannerAdItem, val positionedItem: PositionedItem)
