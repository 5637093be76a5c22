/*
 * Opens news articles, either from a publisher item id (as from a push notification or a link) or
 * from a remote article that is already fetched. It routes each request to
 * NewsArticleFragmentFactory or to the optional remote article presenter. For ids, the local
 * provider is asked first, and the remote presenter is used only when that lookup finds nothing. A
 * locally found article gets a tab group id resolved from its feed configuration; a missing group
 * is reported but does not stop the article from opening. Outcomes reach callers through a
 * completion callback, which some early exits never invoke.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity

import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource

@Suppress("functionName")
class NewsArticleOpener(
    private val newsArticleProvider: PushNewsArticleProvider,
    private val userProfile: UserProfile,
    private val activity: Activity,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?
) {

    fun openArticleId(
        id: String,
        groupId: String?,
        navigationSource: NavigationSource,
        shouldExtractLinks: Boolean,
        updateFrontTab: Boolean,
        completion: ((Boolean) -> Unit)?
    ) {
        // Everything below runs inside the provider's callback, so completion is invoked from
        // there as well.
        newsArticleProvider.findArticleForPublisherItemId(id) { article: NewsArticle?, feedClientConfiguration: NewsFeedClientConfiguration? ->

            val remoteArticlesPresenter = remoteArticlesPresenter
            // Falls back to the remote presenter only when no local article was found. From then
            // on, calling completion is the presenter's job.
            if (article == null && remoteArticlesPresenter != null) {
                remoteArticlesPresenter.presentArticleWithId(
                    articleId = id,
                    activity = activity,
                    navigationSource = navigationSource,
                    updateFrontTab = updateFrontTab,
                    userProfile = userProfile,
                    completion = completion
                )
                return@findArticleForPublisherItemId
            }

            // The article is null here only if there is no remote presenter. In that case, or when
            // the feed configuration is missing, completion is never invoked.
            if (article == null || feedClientConfiguration == null) {
                Log.warn("Did not get required information for showing article.")
                return@findArticleForPublisherItemId
            }

            // An explicit groupId wins. Otherwise the group is resolved from the feed
            // configuration's URL.
            val articleGroupId = groupId ?: groupIdForFeedUrl(feedClientConfiguration.url)
            RichieErrorReporting.addBreadcrumb("Opening article from id, origin is push notification, link or universal link")

            // A missing group id is only reported. The article is still pushed, with a null group
            // id.
            if (articleGroupId == null) {
                RichieErrorReporting.sendErrorReport(
                    "Article was found among our local articles but we don't have a group id for it.", "Extra info", mapOf(
                        "ARTICLE_CONTENT_HASH" to article.contentHash,
                        "PUBLISHER_UUID" to article.publisherId,
                        "SECTION_URL" to article.sourceFeedUrl,
                        "FEED_CONFIG_URL" to feedClientConfiguration.url
                    )
                )
            }

            // The swiper is disabled whenever links are to be extracted, and articles opened from
            // an id are always modal.
            val didOpen = NewsArticleFragmentFactory.pushNewsArticleFragment(
                activity = activity,
                userProfile = userProfile,
                configuration = feedClientConfiguration.articlesDisplayConfiguration,
                navigationSource = navigationSource,
                article = article,
                groupId = articleGroupId,
                swiperDisabled = shouldExtractLinks,
                updateFrontTab = updateFrontTab,
                modal = true,
                forcedBackTitle = null,
                content = null
            )

            completion?.invoke(didOpen)
        }
    }

    fun openRemoteArticle(
        article: NewsArticle,
        navigationSource: NavigationSource,
        completion: (Boolean) -> Unit
    ) {
        // Contentless articles must be fetched by id through the remote presenter. Without a
        // presenter, the method returns and completion is not called.
        if (article.isContentless) {
            val remotePresenter = remoteArticlesPresenter ?: return
            remotePresenter.presentArticleWithId(
                articleId = article.publisherId,
                activity = activity,
                navigationSource = navigationSource,
                updateFrontTab = false,
                userProfile = userProfile,
                completion = completion
            )
        } else {
            // Articles that have content open directly. The display configuration comes from the
            // remote presenter's config, or is null when there is no presenter.
            val didOpen = NewsArticleFragmentFactory.pushNewsArticleFragmentForRemoteArticle(
                activity = activity,
                article = article,
                configuration = remoteArticlesPresenter?.config?.singleArticleDisplayConfiguration,
                navigationSource = navigationSource,
                updateFrontTab = false,
                userProfile = userProfile,
            )
            completion(didOpen)
        }
    }

    /**
     * Finds the name of the tab group containing the tab whose news feed URL equals feedUrl.
     */
    private fun groupIdForFeedUrl(feedUrl: String): String? {
        val appConfig = userProfile.appConfig ?: return null
        // Without tab groups every article belongs to the library's default group
        val tabGroups = appConfig.tabGroups
            ?: return "_richie_library_"
        // Null is returned when the group cannot be determined: there is no app config, no tab
        // configurations, no tab with this feed URL, or no group holding that tab's identifier.
        val tabConfigurations = appConfig.tabConfigurations ?: return null

        // If several tabs share the feed URL, the first match is used.
        val tabConfiguration =
            tabConfigurations.find { it.newsFeedConfig?.url == feedUrl } ?: return null

        val tabGroup = tabGroups.find {
            it.hasTabId(tabConfiguration.identifier)
        }

        return tabGroup?.name
    }

}
