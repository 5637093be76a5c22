/*
 * Maps the path segments of a local asset URI to a LocalAssetRequestTarget: an article page, an
 * MRAID script, one of an article's own files, or a shared app asset. The segments are copied into
 * a mutable list and consumed from the front, so each branch reads components[0] only after
 * earlier segments have been removed. An optional "injectionContext-" segment in second position
 * is stripped before routing and is passed on only to Mraid targets. Unrecognised shapes yield
 * null.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import fi.selbenix.common.Log

private val pathAppAssets = "app-assets"
private val pathMraid = "mraid.js"

/**
 * A lone underscore in the version segment means no content hash; any other value is kept as
 * given.
 */
private fun String.underscoreToNull(): String? {
    return if (this == "_") null else this
}

object LocalAssetUrlParser {
    @Suppress("ReturnCount")
    fun parse(uri: Uri): LocalAssetRequestTarget? {
        // Copied into a mutable list so segments can be removed as they are consumed, without
        // altering the Uri's own list.
        val components = uri.pathSegments.toMutableList()

        if (components.isEmpty()) {
            Log.error("richienews URI with empty path")
            return null
        }

        // Pop out potential injectionContext, expected as the second path segment.
        var injectionContext: String? = null
        if (components.size > 1) {
            val path = components[1]
            if (path.startsWith("injectionContext-")) {
                components.removeAt(1)
                injectionContext = path.substringAfter("injectionContext-")
            }
        }

        // Cases
        // 1) <scheme>://<host>/            => error, empty path
        // 2) <scheme>://<host>/object-id   => App asset
        // 3) <scheme>://<host>/global/<whatever> => Global, assets, not associated to any article
        // 4) <scheme>://<host>/article/<name>/<version>/<whatever>   => Resource for an article.
        // 5) <scheme>://<host>/articlefile/<whatever>   => MRAID script
        when (components[0]) {
            "article" -> {
                // expects articles to have <scheme>://<host>/article/<name>/<version>/<filename>
                if (components.size <= 3) {
                    // This check runs after any injection segment is removed. For example,
                    // /article/name/v has size 3 and fails because it has no filename, while
                    // /article/name/v/article.html has size 4 and passes.
                    Log.error("Invalid article URI, should have more than three path components: $uri")
                    return null
                }

                components.removeAt(0)

                val articleName = LocalAssetUrlInterceptor.decode(components.removeAt(0))
                // The version is decoded before the underscore check.
                val articleVersion: String? = LocalAssetUrlInterceptor.decode(components.removeAt(0)).underscoreToNull()

                // After three removals at least one segment remains, because the size was greater
                // than three.
                when (components[0]) {
                    "article.html" -> {
                        return LocalAssetRequestTarget.Article(
                            articleId = NewsArticleIdentification(
                                publisherId = articleName,
                                contentHash = articleVersion
                            )
                        )
                    }
                    pathMraid -> {
                        return LocalAssetRequestTarget.Mraid(
                            articleId = NewsArticleIdentification(
                                publisherId = articleName,
                                contentHash = articleVersion
                            ),
                            injectionContextGuid = injectionContext
                        )
                    }
                    // Shared app assets requested relative to an article.
                    pathAppAssets -> {
                        // A bare app-assets segment, as in /article/n/v/app-assets, is served as
                        // an article file named "app-assets".
                        if (components.size <= 1) {
                            return LocalAssetRequestTarget.ArticleAsset(
                                articleId = NewsArticleIdentification(
                                    publisherId = articleName,
                                    contentHash = articleVersion
                                ),
                                path = components.joinToString("/")
                            )
                        }
                        // At least one segment remains after this removal.
                        components.removeAt(0)

                        // Only the next segment is compared. So app-assets/mraid.js gives an Mraid
                        // target that keeps the article id, while app-assets/js/x.js gives
                        // AppAsset "js/x.js" with no article link.
                        return if (components[0] == pathMraid) {
                            LocalAssetRequestTarget.Mraid(
                                articleId = NewsArticleIdentification(
                                    publisherId = articleName,
                                    contentHash = articleVersion
                                ),
                                injectionContextGuid = injectionContext
                            )
                        } else {
                            LocalAssetRequestTarget.AppAsset(components.joinToString("/"))
                        }
                    }
                    else -> {
                        // any other file of the article
                        return LocalAssetRequestTarget.ArticleAsset(
                            articleId = NewsArticleIdentification(
                                publisherId = articleName,
                                contentHash = articleVersion
                            ),
                            path = components.joinToString("/")
                        )
                    }
                }
            }
            "global" -> {
                components.removeAt(0)
                if (components.isEmpty()) {
                    return null
                }

                // Exactly global/app-assets/mraid.js gives an Mraid target with no article. Any
                // longer path under app-assets becomes an AppAsset holding the remainder, and
                // every other first segment falls through to null.
                if (components.size == 2 && components[0] == pathAppAssets && components[1] == pathMraid) {
                    return LocalAssetRequestTarget.Mraid(articleId = null, injectionContextGuid = injectionContext)
                } else if (components[0] == pathAppAssets) {
                    components.removeAt(0)
                    return LocalAssetRequestTarget.AppAsset(components.joinToString("/"))
                }
            }
            "articlefile" -> {
                components.removeAt(0)
                if (components.isEmpty()) {
                    return null
                }

                // Only the last segment is checked, so articlefile/x/mraid.js matches and any
                // other path falls through to null.
                if (components.last() == pathMraid) {
                    return LocalAssetRequestTarget.Mraid(articleId = null, injectionContextGuid = injectionContext)
                }
            }
            else -> {
                // A bare app-assets with nothing after it falls through to null. Any other first
                // segment turns the whole path into an AppAsset, for example /object-id becomes
                // "object-id".
                if (components[0] == pathAppAssets) {
                    components.removeAt(0)
                    if (components.isNotEmpty()) {
                        return LocalAssetRequestTarget.AppAsset(components.joinToString("/"))
                    }
                } else {
                    return LocalAssetRequestTarget.AppAsset(components.joinToString("/"))
                }
            }
        }

        // Reached by global and articlefile paths that match no rule, and by a bare app-assets.
        return null
    }
}
