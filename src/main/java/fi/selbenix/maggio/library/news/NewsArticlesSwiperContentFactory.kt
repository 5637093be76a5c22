/*
 * Builds the article list, section title and content file path for the article swiper. The first
 * overload finds the tab configurations, fetches the news feed of each tab that has one through
 * the async provider factory, and runs every article through excludeArticlePolicy. When asked, it
 * then drops repeated articles. The second overload takes the articles and section name straight
 * from a dynamic feed's provider.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabConfiguration

public fun swiperContent(
    userProfile: UserProfile,
    tabsGroup: String?,
    alternateGroup: String?,
    deduplicate: Boolean,
    articleIdentification: NewsArticleIdentification? = null
): ArticleSwiperContent {
    // @Step 1. Get all the tabs configuration
    val tabsConfiguration = (if (tabsGroup != null) {
        // An unknown group gives an empty array, which makes the ifEmpty fallback use the app
        // config's tabs for that group, then all of its tabs.
        CurrentTabListHolder.tabsConfiguration[tabsGroup] ?: arrayOf()
    } else {
        // With no group, the tabs of every cached group are joined in the map's iteration order.
        CurrentTabListHolder.tabsConfiguration.map { it.value.asList() }.flatten().toTypedArray()
    }).ifEmpty {
        (userProfile.getAppConfig()?.getTabsForGroup(tabsGroup))?.toTypedArray().orEmpty().ifEmpty { userProfile.getAppConfig()?.tabConfigurations.orEmpty() }
    }

    // @Step 2. Collect the articles of every feed
    val newsFeedUrls = mutableListOf<String>()
    val tabConfigsMap = mutableMapOf<String, TabConfiguration?>()

    val articles = mutableListOf<NewsArticle>()
    var sectionName: String? = null
    var contentFilePath: String? = null

    tabsConfiguration.forEach {
        it.newsFeedConfig?.let {feedConfig ->
            newsFeedUrls.add(feedConfig.url)
            // If two tabs share a feed URL, the URL is listed twice and the later tab overwrites
            // the map entry, so that feed is read twice with the later tab's settings.
            tabConfigsMap[feedConfig.url] = it
        }
    }

    // When Provider.async is null, no feed is fetched and the result has no articles.
    val newsFeedProviderFactory = Provider.async?.newsFeedProviderFactory

    newsFeedUrls.forEach { url ->
        // Retrieve the newsfeed
        val tabConfig = tabConfigsMap[url]
        val mergeConfiguration = tabConfig?.newsFeedConfig?.mergeConfig
        val feedProvider = newsFeedProviderFactory?.getNewsFeedProvider(url, mergeConfiguration, tabConfig?.newsFeedConfig?.triggerRefreshOnStoreKeys.orEmpty())
        val feed = feedProvider?.feed

        // Title and path come only from a feed whose URL equals one of the group names, and only
        // without deduplication; if several match, the last one wins.
        if ((url == tabsGroup || url == alternateGroup) && !deduplicate) {
            contentFilePath = feed?.contentFilePath
            sectionName = tabConfig?.name
        }

        feed?.articles.orEmpty()
            .filterNot { excludeArticlePolicy(article = it, deduplicate = deduplicate, articleIdentification = articleIdentification) }
            .forEach {
                articles.add(it)
            }
    }

    // @Step 3. Remove duplicates
    if (deduplicate) {
        val seen = mutableSetOf<NewsArticleIdentification>()
        // seen.add returns false for an identification already met, so the first occurrence is
        // kept: A, B, A becomes A, B.
        val filteredList = articles.filter { seen.add(NewsArticleIdentification(newsArticle = it)) }

        articles.clear()
        articles.addAll(filteredList)
    }

    return ArticleSwiperContent(
        articles = articles,
        sectionTitle = sectionName.orEmpty(),
        contentFilePath = contentFilePath
    )
}

public fun swiperContent(
    dynamicFeedContent: NewsArticleFragment.DynamicFeedContent
): ArticleSwiperContent {

    // A missing feed gives an empty list rather than null.
    val articles =  dynamicFeedContent
        .feedProvider.feed
        ?.articles
        ?.toList()
        .orEmpty()

    return ArticleSwiperContent(
        articles = articles,
        sectionTitle = dynamicFeedContent.feedProvider.feed?.section?.name.orEmpty(),
        contentFilePath = null
    )
}

// @Here we decide which article is good to be in the swiper
private fun excludeArticlePolicy(
    article: NewsArticle,
    deduplicate: Boolean,
    articleIdentification: NewsArticleIdentification? = null
): Boolean {
    return if (deduplicate) {
        // With deduplicate set, only articles whose identification equals articleIdentification
        // pass this policy.
        !NewsArticleIdentification(newsArticle = article).equals(articleIdentification)
    } else {
        // Exclude articles that can't be swiped or that open in an external browser
        article.swipeDisabled || article.externalBrowserUrl != null
    }
}
