/*
 * Lists two kinds of news article, NORMAL and FEATURE.
 */
package fi.selbenix.maggio.library.news.model

enum class NewsArticleType {
    NORMAL,
    FEATURE,
}
