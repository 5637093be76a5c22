package fi.selbenix.maggio.library.news

/**
 * Items are numbered depth-first in pre-order, and only when some article in the tree lacks a feed
 * index. For [A, ad, B with child C], A=0, the ad takes 1, B=2 and C=3.
 */
internal fun addIndexesToArticles(rootArticles: List<NewsItem>) {
    if (allArticlesHaveOriginalIndexes(rootArticles)) {
        // If the feed has original indexes, there is no need to count them.
        return
    }

    // Starts at -1 so the first pre-increment yields 0.
    var index = -1

    fun addIndexes(articles: List<NewsItem>) {
        for (article in articles) {
            // The index advances for every item, articles or not.
            val currentIndex = ++index
            if (article !is NewsArticle) {
                continue
            }
            article.overriddenOriginalIndex = currentIndex
            article.children?.let {
                addIndexes(it)
            }
        }
    }

    addIndexes(rootArticles)
}

internal fun addPublisherIdToArticles(
    rootArticles: List<NewsItem>,
    publisherIdProvider: () -> String,
) {
    for (article in rootArticles) {
        if (article !is NewsArticle) {
            continue
        }
        // The provider is called once for each article without a feed publisher id. Children are
        // still visited when their parent already has one.
        if (article.feedPublisherId == null) {
            article.overriddenPublisherId = publisherIdProvider()
        }

        article.children?.let {
            addPublisherIdToArticles(it, publisherIdProvider)
        }
    }
}

/**
 * An empty list counts as fully indexed. Non-article items and their children are not checked.
 */
private fun allArticlesHaveOriginalIndexes(articles: List<NewsItem>): Boolean {
    for (article in articles) {
        if (article !is NewsArticle) {
            continue
        }

        if (article.feedOriginalIndex == null) {
            return false
        }

        article.children?.let {
            if (!allArticlesHaveOriginalIndexes(it)) {
                return false
            }
        }
    }

    return true
}
