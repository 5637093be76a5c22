/*
 * Turns a feed of news items into a flat list of layout entries, then derives per-row styling
 * modifiers once the items have been positioned. itemInfos gathers and de-duplicates the items,
 * cuts them into runs of neighbouring articles that share a list group and a collection, and can
 * reorder small groups for two columns. It then wraps every item with its group and position data
 * and puts a title entry before the groups that need one. findCarousels, makeForceHeightModifiers
 * and makeOmitAdjacentModifiers work later on rows that have already been positioned, and they key
 * their modifiers by each article's originalIndex.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

@Suppress("ComplexMethod", "ReturnCount")
private fun areInSameListGroup(first: NewsItem, second: NewsItem): Boolean {
    // Ads never share a group, so every ad ends up alone in its own group in splitGroups.
    if (first.itemType == NewsItem.NewsItemType.AD || second.itemType == NewsItem.NewsItemType.AD) {
        return false
    }
    if (first !is NewsArticle || second !is NewsArticle) {
        return false
    }
    if (first.layoutStyle != second.layoutStyle) {
        return false
    }
    val firstTitle = first.listGroupTitle
    // The check only uses the first item's title, so an untitled first article joins any following
    // article with the same layout style, whatever that article's title is.
    if (!firstTitle.isNullOrEmpty() && first.listGroupTitle != second.listGroupTitle) {
        return false
    }
    return true
}

@Suppress("ReturnCount")
private fun areInSameCollection(first: NewsItem, second: NewsItem): Boolean {
    if (first.itemType == NewsItem.NewsItemType.AD || second.itemType == NewsItem.NewsItemType.AD) {
        return false
    }
    if (first !is NewsArticle || second !is NewsArticle) {
        return false
    }
    // Two null values count as equal, so articles with no collection data at all are in the same
    // collection.
    if (first.collectionTitle != second.collectionTitle) {
        return false
    }
    if (first.collectionSubtitle != second.collectionSubtitle) {
        return false
    }
    if (first.collectionIconAsset != second.collectionIconAsset) {
        return false
    }
    return true
}

/**
 * Inserts a title item before each group that starts a carousel, a new collection
 * or a titled small list group.
 */
@Suppress("ReturnCount", "NestedBlockDepth", "ComplexMethod")
private fun insertTitles(groups: List<List<ItemInfo>>): List<List<ItemInfo>> {
    val ret = mutableListOf<List<ItemInfo>>()

    // Holds the first article of the last article-led group, so a collection title is shown only
    // where a group's collection differs from the one before it.
    var previous: NewsArticle? = null
    for (group in groups) {
        val firstArticle = group.firstOrNull()
        if (firstArticle != null) {
            if (firstArticle is ItemInfo.Article) {
                val articleInfo = firstArticle.info
                val title = articleInfo.article.collectionTitle
                val groupTitle = articleInfo.article.listGroupTitle

                val previousArticle = previous
                val inDifferentCollection = previousArticle == null || !areInSameCollection(previousArticle, articleInfo.article)
                // A carousel gets a title on every group, even when the carousel before it has the
                // same collection.
                if (articleInfo.isInsideCarousel && title != null) {
                    ret.add(
                        listOf(
                            ItemInfo.Title(TitleInfo(title, null, null, TitleType.CAROUSEL, articleInfo))
                        )
                    )
                } else if (articleInfo.isInsideCollection && inDifferentCollection && title != null) {
                    ret.add(
                        listOf(
                            ItemInfo.Title(
                                TitleInfo(
                                    title,
                                    articleInfo.article.collectionSubtitle,
                                    articleInfo.article.collectionIconAsset,
                                    TitleType.COLLECTION,
                                    articleInfo
                                )
                            )
                        )
                    )
                } else if (articleInfo.isInsideSmallGroup && groupTitle != null) {
                    ret.add(
                        listOf(
                            ItemInfo.Title(TitleInfo(groupTitle, null, null, TitleType.SMALL_LIST_GROUP, articleInfo))
                        )
                    )
                }
                // Updated only for groups led by an article, so ad groups in between don't end a
                // collection and don't repeat its title.
                previous = articleInfo.article
            }
        }
        // The group itself is always added after any title, so a title is always followed by the
        // group it introduces.
        ret.add(group)
    }

    return ret
}

internal fun itemInfos(
    topLevelItems: List<NewsItem>,
    layouter: ScreenLayouter,
): List<ItemInfo> {
    // Children are collected before grouping, so articles nested in other items are grouped as
    // siblings of the top-level ones.
    val flattened = removeTopLevelDuplicatesOfChildItems(collectChildren(topLevelItems.toList()))
    val groups = splitGroups(flattened.toTypedArray())

    val reordered = modifiedItemGroups(groups, layouter)

    // A running count across every article group, so each article gets its position in the whole
    // feed as well as its position inside its group.
    var articleIndex = 0

    val articleGroups: List<List<ItemInfo>> =
        reordered.mapIndexed { groupIndex, group ->
            val firstItem = group.firstOrNull()
            // Every group starts with an item and ads never extend a group, so an ad branch only
            // ever maps a single banner.
            when (firstItem?.itemType) {
                NewsItem.NewsItemType.ARTICLE -> {
                    val groupFirstArticle = firstItem as NewsArticle
                    group.mapIndexed { innerIndex, item ->
                        val article = item as NewsArticle
                        // Carousel and small group membership are decided by the group's first article
                        val listType = when {
                            // For example, a CAROUSEL_CARD article in a group whose first article
                            // has a collection title becomes INSIDE_CAROUSEL. Without that title
                            // it drops to INSIDE_COLLECTION if it has a title of its own, and
                            // otherwise to UNGROUPED.
                            article.listLayoutStyleType == NewsListCellLayoutStyle.CAROUSEL_CARD &&
                                groupFirstArticle.collectionTitle != null -> ArticleGrouping.INSIDE_CAROUSEL
                            article.collectionTitle != null -> ArticleGrouping.INSIDE_COLLECTION
                            article.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM &&
                                groupFirstArticle.listGroupTitle != null -> ArticleGrouping.INSIDE_SMALL_GROUP
                            else -> ArticleGrouping.UNGROUPED
                        }
                        // The column is the index within the group wrapped by the column count, so
                        // with two columns the indexes 0,1,2,3 go to columns 0,1,0,1.
                        ItemInfo.Article(
                            ArticleInfo(
                                article, groupIndex,
                                group.size, articleIndex, innerIndex,
                                innerIndex == 0, innerIndex == group.size - 1, listType,
                                innerIndex % layouter.numberOfColumns
                            )
                        ).also {
                            articleIndex += 1
                        }
                    }
                }
                NewsItem.NewsItemType.AD -> {
                    group.map { item ->
                        val bannerAd = item as NewsBannerAd
                        ItemInfo.BannerAd(BannerAdInfo(bannerAd))
                    }
                }
                // Never reached in practice, since splitGroups only makes groups with at least one
                // item.
                null -> {
                    emptyList()
                }
            }
        }
    return insertTitles(articleGroups).flatten()
}

@Suppress("ComplexMethod")
private fun splitGroups(flattened: Array<NewsItem>): List<List<NewsItem>> {
    val groups = mutableListOf<MutableList<NewsItem>>()
    var group = mutableListOf<NewsItem>()
    var lastArticle: NewsItem? = null
    for (article in flattened) {
        // The first item always opens a new group, and an empty input gives no groups at all.
        if (lastArticle != null && shouldExtendGroup(lastArticle, article)) {
            group.add(article)
        } else {
            group = mutableListOf(article)
            groups.add(group)
        }
        lastArticle = article
    }
    return groups
}

private fun shouldExtendGroup(lastArticle: NewsItem, article: NewsItem): Boolean =
    areInSameListGroup(lastArticle, article) && areInSameCollection(lastArticle, article)

/**
 * Any exception thrown while reading the rule is logged and treated as "no reordering", so the
 * feed is still laid out in its original order.
 */
private fun safeSmallGroupItemReordering(layouter: ScreenLayouter): LayoutModifiers.SmallGroupItemReordering.Rule? =
    try {
        layouter.smallGroupItemReordering
    } catch (e: Exception) {
        Log.warn("Error in small group item reordering", e)
        null
    }

private fun modifiedItemGroups(groups: List<List<NewsItem>>, layouter: ScreenLayouter): List<List<NewsItem>> =
    when (safeSmallGroupItemReordering(layouter)) {
        LayoutModifiers.SmallGroupItemReordering.Rule.FLOW_TWO_COLUMNS -> reorderArticlesIntoTwoColumns(groups)
        null -> groups
    }

/**
 * Reorders small group articles so that, when laid out row by row in two columns,
 * the first half of the group fills the left column and the rest the right column.
 */
private fun reorderArticlesIntoTwoColumns(groups: List<List<NewsItem>>): List<List<NewsItem>> =
    groups.map { group ->
        val first = group.firstOrNull()
        if (first == null || first is NewsBannerAd) {
            return@map group
        }
        val firstArticle = first as? NewsArticle ?: return@map group
        val articles = group.map { it as NewsArticle }
        val count = group.size
        // Groups of fewer than four items, and groups that aren't small groups, keep their order.
        if (firstArticle.listLayoutStyleType != NewsListCellLayoutStyle.SMALL_GROUP_ITEM || count < 4) {
            return@map group
        }
        // Example with 5 articles a to e: leftCount is 3, left is [a,b,c], right becomes
        // [d,e,null], and the zip gives a,d,b,e,c. Laid out two per row, that puts a,b,c in the
        // left column.
        val leftCount = ceil(count / 2.0).toInt()
        val left = articles.take(leftCount)
        val right = articles.drop(leftCount).toMutableList<NewsArticle?>()
        if (right.size < left.size) {
            right.add(null)
        }
        // Holds because the right half is at most one shorter than the left, and that gap has just
        // been padded.
        require(left.size == right.size)
        left.zip(right).flatMap { (leftArticle, rightArticle) ->
            if (rightArticle == null) listOf(leftArticle) else listOf(leftArticle, rightArticle)
        }
    }

internal fun findCarousels(rows: List<List<ListPositionedItem>>): List<List<PositionedArticle>> =
    rows.mapNotNull { row ->
        val articles = row.mapNotNull { it.article }
        // A row counts as a carousel only when its first article is in one. Rows with no articles
        // are dropped.
        articles.takeIf { it.firstOrNull()?.isInsideCarousel == true }
    }

private fun minMax(values: List<Double>): MinMax? {
    // An empty list has no range, so the caller gets null.
    val first = values.firstOrNull() ?: return null
    var minValue = first
    var maxValue = first
    for (value in values.drop(1)) {
        minValue = min(minValue, value)
        maxValue = max(maxValue, value)
    }
    return MinMax(minValue, maxValue)
}

/**
 * Makes every article in a carousel as tall as the tallest one.
 */
internal fun makeForceHeightModifiers(carousels: List<List<PositionedArticle>>): List<StylingLayoutModifier> =
    carousels.flatMap { carousel ->
        val heights = carousel.map { it.positionedItem.frame.height }
        // A carousel with fewer than two cards produces no modifiers, because there is nothing to
        // match.
        val heightRange = if (heights.size >= 2) minMax(heights) else null
        if (heightRange == null) {
            emptyList<StylingLayoutModifier>()
        } else {
            carousel.map {
                // Every card, the tallest one included, gets forced to the maximum height.
                StylingLayoutModifier.ForceHeight(it.articleItem.articleInfo.article.originalIndex, heightRange.max)
            }
        }
    }

/**
 * With an empty list of predicates, the combined predicate is always false.
 */
private fun <T> anyPredicate(predicates: List<(T) -> Boolean>): (T) -> Boolean =
    { value -> predicates.any { it(value) } }

/**
 * Returns a lookup that finds the image with the given id in a display item tree.
 */
private fun image(id: String): (DisplayItem) -> DisplayItem.Image? {
    // Searches depth-first and returns the first match in child order. Every child subtree is
    // searched before the first hit is picked.
    fun findImage(item: DisplayItem): DisplayItem.Image? =
        when (item) {
            is DisplayItem.Image -> if (item.id == id) item else null
            is DisplayItem.Styling -> item.children.map { findImage(it) }.firstOrNull { it != null }
            is DisplayItem.Rectangle, is DisplayItem.Spacer, is DisplayItem.Text, is DisplayItem.Video -> null
        }
    return { findImage(it) }
}

private fun rowHasOnlyPlaceholders(id: String): (Map.Entry<Int, List<ColumnPositionedItem>>) -> Boolean {
    val findImage = image(id)
    // A row matches only if every item in it has an image with this id and that image's value is
    // non-null. An item without such an image fails the whole row.
    return { row -> row.value.all { findImage(it.displayItem)?.image != null } }
}

internal fun makeOmitAdjacentModifiers(
    removal: LayoutModifiers.AdjacentPlaceholderImageRemoval,
    items: List<ColumnPositionedItem>,
): List<StylingLayoutModifier> {
    // A row is removed if it matches any of the configured ids. With no ids, no row matches.
    val rowMatches = anyPredicate(removal.id.map { rowHasOnlyPlaceholders(it) })
    val matchingRows = items.groupBy { it.row }.filter(rowMatches)
    if (matchingRows.isEmpty()) {
        return emptyList()
    }
    // Items in matching rows that have no article are skipped, because they have no originalIndex
    // to attach a modifier to.
    return matchingRows.values
        .flatMap { row -> row.map { it.item.article?.articleInfo?.article?.originalIndex } }
        .filterNotNull()
        .map { StylingLayoutModifier.OmitPlaceholder(it) }
}
