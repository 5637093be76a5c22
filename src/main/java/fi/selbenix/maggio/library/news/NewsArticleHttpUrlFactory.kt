package fi.selbenix.maggio.library.news

import java.net.URI

/**
 * Builds tokenized HTTP urls for article HTML, assets or general app assets.
 *
 * @param urlInterceptionPrefixProvider A block that should return the URL used for asset
 * interception.
 */
class NewsArticleHttpUrlFactory(
    private val urlInterceptionPrefixProvider: () -> String
) {
    /**
     * The provider is called again for every URL that is built, so a change in the prefix applies
     * to the next URL.
     */
    private val urlInterceptionPrefix: String
        get() = urlInterceptionPrefixProvider()

    /**
     * Generate a url for the given article
     *
     * @param article The article object.
     * @return The tokenized URL for the article.
     */
    fun articleUrl(article: NewsArticle): String {
        return "${articleBaseUrl(article.publisherId, article.contentHash)}article.html"
    }

    /**
     * Generate a url for the given article
     *
     * @param publisherId The unique id of an article within the remote publishing system.
     * @param hash The hash to identify a specific version of an article, or its content.
     * @return The tokenized URL for the article.
     */
    fun articleUrl(publisherId: String, hash: String?): String {
        return "${articleBaseUrl(publisherId, hash)}article.html"
    }

    /**
     * Generate a url for an app asset, identified by the given path
     *
     * @param path The file's path, relative to the "app-assets" directory.
     * @param language (optional) The language of the asset, defaults to none.
     * @return The tokenized URL for the asset.
     */
    fun appAsset(path: URI, language: String? = null): String {
        return "${appAssets(language)}$path"
    }

    /**
     * Generate a url for an app asset, identified by the given path
     *
     * @param path The path, relative to the shared "app-assets" directory (without leading slash).
     * @param language (optional) The language of the asset, defaults to none.
     * @return The tokenized URL for the asset.
     */
    fun appAsset(path: String, language: String? = null): String {
        return "${appAssets(language)}$path"
    }

    /**
     * @suppress
     * Generates as base template for building url HTTP strings
     */
    private fun prefix(): String {
        // Exactly one "/" is appended, so a provider value that already ends in "/" gives a double
        // slash.
        return "$urlInterceptionPrefix/"
    }

    /**
     * @suppress
     * Builds the url for an app's global assets (e.g. url/to/global/app-assets/)
     *
     * @param language (optional) A language hint to include when building the URL, defaults to
     * none.
     */
    fun appAssets(language: String? = null): String = buildString {
        // The resulting shape is "<prefix>/global/<language>app-assets/", with no separator after
        // the language.
        append(prefix())
        append("global/")
        language?.let { append(it) }
        append("app-assets/")
    }

    /**
     * @suppress
     * Builds the url for an article's asset (e.g. url/to/article/id/hash/app-assets/)
     *
     * @param publisherId The unique id of an article within the remote publishing system.
     * @param hash The hash to identify a specific version of an article, or its content.
     * @param language (optional) A language hint to include when building the URL, defaults to
     * none.
     */
    fun articleAssets(
        publisherId: String,
        hash: String?,
        language: String? = null
    ): String = buildString {
        append(articleBaseUrl(publisherId, hash))
        language?.let { append(it) }
        append("app-assets/")
    }

    /**
     * @suppress
     * Builds the base url of an article (e.g. url/to/article/id/hash/)
     */
    fun articleBaseUrl(
        publisherId: String,
        hash: String?
    ): String = buildString {
        // For example, prefix "p", publisherId "a" and a null hash give "p/article/a/_/".
        append(prefix())
        append("article/")
        append(LocalAssetUrlInterceptor.encode(publisherId))
        append("/")
        // A null hash becomes "_" so the URL always has the same number of path segments, and the
        // following "article.html" or "app-assets/" stays at a fixed depth.
        if (hash != null) {
            append(LocalAssetUrlInterceptor.encode(hash))
        } else {
            append("_")
        }
        append("/")
    }

}
