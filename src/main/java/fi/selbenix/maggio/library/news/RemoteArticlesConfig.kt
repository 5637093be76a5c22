package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import java.net.URL

/**
 * Where article documents are downloaded from (`<base>/<publisherId>?content_hash=…`), and how
 * articles opened alone are shown.
 */
data class RemoteArticlesConfig(
    val remoteArticlesDownloadBaseUrl: URL,
    val singleArticleDisplayConfiguration: NewsArticlesDisplayConfiguration?,
)

/**
 * Feed settings shared by all section feeds of the news config.
 */
data class FeedConfig(
    val mergeConfig: NewsFeedMergeConfiguration?,
    val colorsConfig: NewsArticlesDisplayConfiguration?,
    val triggerRefreshOnStoreKeys: Set<String>,
)
