/*
 * Looks up a news article by its publisher ID across the feeds configured in the given tabs.
 * findArticleForPublisherItemId first searches the feeds the providers already hold. If none
 * matches, it asks every provider to update and searches all feeds again each time one reports
 * back. The callback gets the first match, or nulls once every provider has reported without one.
 * Each call to updateFeeds keeps its own found flag and per-provider status map.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

class PushNewsArticleProvider(private val tabConfigurations: Array<TabConfiguration>) {

    private val newsFeedProviderFactory: NewsFeedProviderFactory? get() = Provider.async?.newsFeedProviderFactory

    /**
     * Tabs are checked in order, and the first matching article in the first matching feed wins.
     * The return inside forEach leaves the whole function. Tabs without a feed config, or without
     * an available provider, are skipped.
     */
    internal fun articleForPublisherItemId(publisherItemId: String): Pair<NewsArticle, NewsFeedClientConfiguration>? {
        tabConfigurations.forEach {
            val newsFeedConfig = it.newsFeedConfig
            if (newsFeedConfig != null) {
                newsFeedProviderFactory?.getNewsFeedProvider(newsFeedConfig)?.feed?.articles?.firstOrNull { article ->
                    article.publisherId == publisherItemId
                }?.let { article ->
                    return Pair(article, newsFeedConfig)
                }
            }
        }
        return null
    }

    private fun updateFeeds(publisherItemId: String, callback: (article: NewsArticle?, newsFeedConfig: NewsFeedClientConfiguration?) -> (Unit)) {
        var found = false

        val newsFeedConfigs = tabConfigurations.mapNotNull{
            it.newsFeedConfig
        }

        val providers = newsFeedConfigs.mapNotNull { newsFeedProviderFactory?.getNewsFeedProvider(it) }
        // When no provider can be obtained, the callback receives nulls at once.
        if (providers.isEmpty()) return callback(null, null)

        val updatingStatus = mutableMapOf<NewsFeedProviderImpl, Boolean>()
        providers.forEach{
            updatingStatus[it] = false
        }

        providers.forEach { provider ->
            provider.addListener(object : NewsFeedProviderImpl.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                    // Each listener removes itself, so it handles one update per provider for this
                    // lookup.
                    provider.removeListener(this)
                    updatingStatus[provider] = true

                    // Once a match is found, later reports are ignored, so a match reaches the
                    // callback at most once.
                    if (!found) {
                        val articleResult = articleForPublisherItemId(publisherItemId)
                        if (articleResult != null) {
                            val (article, feedConfig) = articleResult
                            callback(article, feedConfig)
                            found = true
                        } else if (!updatingStatus.values.contains(false)) {
                            callback(null, null)
                        }
                    }

                }
            })
            // The update is started after the listener is added, so the listener is registered
            // before the provider reports.
            provider.update()
        }
    }

    fun findArticleForPublisherItemId(id: String, callback: (article: NewsArticle?, newsFeedConfig: NewsFeedClientConfiguration?) -> (Unit)) {
        articleForPublisherItemId(id)?.let { (article, feedConfig) ->
            callback(article, feedConfig)
        } ?: run {
            updateFeeds(id, callback)
        }
    }

}
