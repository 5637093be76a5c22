/*
 * Repairs and prunes parent/child links among news items. collectChildren appends each article to
 * the children of every article whose publisherId equals its parent id, and refuses links that
 * would form a cycle. removeTopLevelDuplicatesOfChildItems drops top-level articles that already
 * sit somewhere below another article.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem

/*
 This modifies existing articles parent/child data to make it consistent.
*/
internal fun collectChildren(items: List<NewsItem>): List<NewsItem> {
    val articles = items.mapNotNull { item -> item as? NewsArticle }
    val articlesByPublisherId = articles.groupBy { it.publisherId }

    items.forEach { item ->
        val article = item as? NewsArticle ?: return@forEach
        val parentId = article.parent ?: return@forEach
        // Parents with an unknown id are skipped; when several articles share that id, the child
        // is added under each of them.
        val parent = articlesByPublisherId[parentId] ?: return@forEach

        // Break cycles
        if (containsChild(article, parentId)) {
            Log.warn("Circular parent-child relationship between ${article.publisherId} and $parentId, breaking it")
            return@forEach
        }

        parent.forEach { parentArticle ->
            val alreadyExists = parentArticle.children?.any { it == article } == true
            if (!alreadyExists) {
                parentArticle.appendChild(article)
            }
        }
    }

    // The same list comes back; only the articles' children lists were changed in place.
    return items
}

internal fun containsChild(article: NewsArticle, publishedId: String): Boolean {
    if (article.publisherId == publishedId) return true
    (article.children ?: emptyList()).forEach { child ->
        if (containsChild(child, publishedId)) return true
    }
    return false
}

/*
 Removes top-level articles that also appear among the children of top-level articles.
*/
internal fun removeTopLevelDuplicatesOfChildItems(items: List<NewsItem>): List<NewsItem> {
    fun children(item: NewsItem?): List<NewsArticle> {
        val articleChildren = (item as? NewsArticle)?.children ?: return emptyList()
        return articleChildren + articleChildren.flatMap { children(it) }
    }

    fun childrenOfTopLevelItem(item: NewsItem?): List<NewsArticle> {
        val article = item as? NewsArticle ?: return emptyList()
        val directChildren = article.children ?: emptyList()
        return directChildren + directChildren.flatMap { children(it) }
    }

    val topLevelItems = items.map { item -> item as? NewsArticle }
    val childrenOfTopLevelItems = topLevelItems.flatMap { childrenOfTopLevelItem(it) }
    // Matching is by originalIndex, so any top-level article whose index equals that of a
    // descendant at any depth is removed.
    val oldIndexes = childrenOfTopLevelItems.map { it.originalIndex }.toSet()
    return items.filterNot { item ->
        oldIndexes.contains((item as? NewsArticle)?.originalIndex)
    }
}
