/*
 * Holds the news settings, and from its feedConfig it builds the client configuration for one feed
 * URL.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

public data class NewsConfig(
    val articleViewTopBarScrollBehavior: ArticleViewTopBarScrollBehavior,
    val asjs: String?,
    val remoteArticlesConfig: RemoteArticlesConfig?,
    val universalLinkParserJs: String?,
    val feedFilterFunctionJs: String?,
    val feedConfig: FeedConfig,
    val sectionBaseUrl: String?
) {
    /**
     * Every URL gets the same merge, color and refresh-key settings from feedConfig; only the url
     * differs.
     */
    fun newsFeedClientConfiguration(url: String): NewsFeedClientConfiguration {
        return NewsFeedClientConfiguration(
            url = url,
            mergeConfig = feedConfig.mergeConfig,
            colorsConfig = feedConfig.colorsConfig,
            triggerRefreshOnStoreKeys = feedConfig.triggerRefreshOnStoreKeys
        )
    }
}
