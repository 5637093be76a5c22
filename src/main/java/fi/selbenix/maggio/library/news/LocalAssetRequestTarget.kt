/*
 * Names what a local asset request points at: an app asset path, an article, a path inside an
 * article, or an MRAID target whose fields may be null.
 */
package fi.selbenix.maggio.library.news

sealed interface LocalAssetRequestTarget {
    data class AppAsset(val path: String) : LocalAssetRequestTarget
    data class Article(val articleId: NewsArticleIdentification) : LocalAssetRequestTarget
    data class ArticleAsset(val articleId: NewsArticleIdentification, val path: String) : LocalAssetRequestTarget
    data class Mraid(val articleId: NewsArticleIdentification?, val injectionContextGuid: String?) : LocalAssetRequestTarget
}
