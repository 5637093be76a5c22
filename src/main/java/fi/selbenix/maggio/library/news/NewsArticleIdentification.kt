/*
 * Pairs an article's publisher id with an optional content hash, and can be built directly from a
 * NewsArticle.
 */
package fi.selbenix.maggio.library.news

data class NewsArticleIdentification(val publisherId: String, val contentHash: String? = null) {
    constructor(newsArticle: NewsArticle) : this(
        publisherId = newsArticle.publisherId,
        contentHash = newsArticle.contentHash
    )
}
