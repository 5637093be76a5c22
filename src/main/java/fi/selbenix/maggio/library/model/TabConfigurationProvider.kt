/*
 * Builds the tab list from the user profile, optionally filtered and reordered by a given
 * identifier list that can also add built-in downloads, bookmarks and settings tabs. News tabs
 * whose feed has loaded with no visible items and no asset are left out. The provider registers
 * itself once per feed URL as a news feed listener and recomputes the list when a feed changes
 * between having and not having articles. The list is computed once in init, and the weakly held
 * listener is called only when the result differs from the last one.
 */
package fi.selbenix.maggio.library.model

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl
import java.lang.ref.WeakReference

internal class TabConfigurationProvider(
    private val userProfile: UserProfile,
    private val updateListener: WeakReference<UpdateListener>,
    private val tabs: List<String>?
) : NewsFeedProviderImpl.NewsFeedUpdateListener {

    /**
     * Last array passed to the listener. The first computation always replaces the null, because a
     * non-null array never content-equals null.
     */
    var currentTabConfigurations: Array<TabConfiguration>? = null
    /**
     * Maps each feed URL to whether its last update had articles. A key being present also means a
     * listener was already registered for that URL.
     */
    private val currentNewsContentStatus = HashMap<String, Boolean>()

    init {
        updateFromUserProfile()
    }

    private fun addSpecialTabs(originalTabs: Array<TabConfiguration>?): Array<TabConfiguration>? {
        val suppliedTabs = originalTabs ?: return null
        // A duplicate identifier keeps its last tab.
        val suppliedById = LinkedHashMap<String, TabConfiguration>()
        for (tabConfiguration in suppliedTabs) {
            suppliedById[tabConfiguration.identifier] = tabConfiguration
        }

        // Output follows the order of `tabs`. For example, tabs ["news", "_settings_", "x"] with
        // profile tabs news and y gives news followed by a new settings tab with a null title, and
        // both x and y are dropped.
        tabs?.let { identifiers ->
            return identifiers.mapNotNull { identifier ->
                suppliedById[identifier] ?: when (identifier) {
                    "_downloads_" -> TabConfiguration()
                        .apply { this.identifier = "_downloads_"; title = null }
                    "_bookmarks_" -> TabConfiguration()
                        .apply { this.identifier = "_bookmarks_"; title = null }
                    "_settings_" -> TabConfiguration()
                        .apply { this.identifier = "_settings_"; title = null }
                    else -> null
                }
            }.toTypedArray()
        }

        // Reached only when `tabs` is null: the profile's tabs are kept as they are.
        return suppliedTabs
    }

    private fun getNewsFeedProviderFactory(): NewsFeedProviderFactory? {
        val asyncProvider = Provider.async
        return asyncProvider?.newsFeedProviderFactory
    }

    private fun listenToChangesInNewsContent(tabs: Array<TabConfiguration>?) {
        tabs?.forEach { tab ->
            if (!tab.isNewsTab || currentNewsContentStatus.containsKey(tab.newsFeedConfig.url)) {
                return@forEach
            }

            // Each feed is treated as visible until its first update arrives.
            currentNewsContentStatus[tab.newsFeedConfig.url] = true
            getNewsFeedProviderFactory()?.getNewsFeedProvider(tab.newsFeedConfig)?.addListener(this)
        }
    }

    private fun updateFromUserProfile() {
        val originalTabConfigurations = userProfile.getTabConfigurationsFilteredWithTabGroups()
        // With `tabs` given, profile tabs not named in it are removed here, before addSpecialTabs
        // reorders the rest.
        val suppliedTabConfigurations = if (tabs != null) {
            val filtered = userProfile.getTabConfigurationsFilteredWithTabGroups()
            filtered?.mapNotNull { tab ->
                if (tab.identifier in tabs) tab else null
            }?.toTypedArray()
        } else {
            originalTabConfigurations
        }

        val tabConfigurations = addSpecialTabs(suppliedTabConfigurations)
        listenToChangesInNewsContent(tabConfigurations)

        // News tabs stay visible while their feed is not loaded yet or once it has content
        val newTabConfigurations = tabConfigurations?.mapNotNull { tab ->
            if (tab.isNewsTab) {
                // When no factory or provider is available, `run` is skipped, the result is null
                // and the news tab is dropped.
                getNewsFeedProviderFactory()?.getNewsFeedProvider(tab.newsFeedConfig)?.run {
                    val previousNoFeed = feed == null
                    val previousHasArticles = (feed?.visibleItems?.size ?: 0) > 0
                    val previousHasAsset = feed?.asset != null

                    // For example, a feed that has loaded with zero visible items and a null asset
                    // fails all three checks, so its tab is hidden.
                    if (previousNoFeed || previousHasArticles || previousHasAsset) {
                        tab
                    } else {
                        null
                    }
                }
            } else {
                tab
            }
        }?.toTypedArray() ?: emptyArray()

        // Arrays are compared element by element with equals, so an unchanged result sends no
        // notification.
        if (newTabConfigurations.contentEquals(currentTabConfigurations)) {
            return
        }

        currentTabConfigurations = newTabConfigurations
        updateListener.get()?.onTabConfigurationUpdated(newTabConfigurations)
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // An untracked URL gives null, which never equals a Boolean, so an update for it always
        // triggers a recompute.
        val isPrevioslyVisible = currentNewsContentStatus[url]
        val isCurrentlyVisible = feed?.articles?.isNotEmpty() == true
        if (isPrevioslyVisible == isCurrentlyVisible) {
            return
        }

        currentNewsContentStatus[url] = isCurrentlyVisible
        updateFromUserProfile()
    }

    interface UpdateListener {
        fun onTabConfigurationUpdated(tabConfigurations: Array<TabConfiguration>?)
    }

}
