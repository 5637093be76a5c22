package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager

/**
 * NewsFeedsUpdater is responsible for updating all NewsFeeds contained up in UserProfile
 * via their respective NewsFeedProviders.
 *
 * The class is stateless utility but the method needs to be called each time NewsFeeds are needed to
 * be updated.
 */
class NewsFeedsUpdater(
    private val userProfile: UserProfile,
    private val sharedPreferences: SharedPreferences
) {
    private val backgroundExecutor = ExecutorPool.cpuExecutor
    private val mainThreadExecutor = UiThreadExecutor

    private val newsFeedProviderFactory
        get() = Provider.async?.newsFeedProviderFactory


    /**
     * Updates all NewsFeeds in the UserProfile
     *
     * @param completion callback will be called on the main thread once ALL feeds in the UserProfile have been
     * attempted to reload
     */
    fun updateNewsFeeds(completion: () -> Unit) {
        // Without tab configurations the completion still runs on the main thread, so callers
        // always get called back.
        val filteredTabConfigurations = userProfile.tabConfigurationsFilteredWithTabGroups ?: run {
            mainThreadExecutor.execute(completion)
            return
        }
        val localNewsFeedIdList = LocalNewsFeedIdListManager(sharedPreferences).getIds()
        // Local feeds are appended after the filtered tabs, so the same configuration can appear
        // twice. Ids with no matching configuration are dropped.
        val filteredTabConfigurationsWithLocalNewsFeeds = filteredTabConfigurations.toMutableList()
        val localNewsFeeds =
            localNewsFeedIdList.mapNotNull { id -> userProfile.tabConfigurations?.find { it.identifier == id } }
        filteredTabConfigurationsWithLocalNewsFeeds.addAll(localNewsFeeds)

        backgroundExecutor.execute {
            val feedUrls = mutableListOf<String>()
            val newsFeedProviders = mutableListOf<NewsFeedProviderImpl>()

            for (tabConfig in filteredTabConfigurationsWithLocalNewsFeeds) {
                val newsFeedConfig = tabConfig.newsFeedConfig ?: continue
                // The URL is recorded before the provider lookup, so its folder is spared from
                // purging even when no provider is returned.
                feedUrls.add(newsFeedConfig.url)
                val newsFeedProvider = newsFeedProviderFactory?.getNewsFeedProvider(newsFeedConfig) ?: continue
                newsFeedProviders.add(newsFeedProvider)
            }

            if (newsFeedProviders.isEmpty()) {
                mainThreadExecutor.execute(completion)
            } else {
                val newsProviderListener = object : NewsFeedProviderImpl.NewsFeedUpdateListener {
                    // This callback can be called more than once,
                    // so we call completion only once.
                    var completionCalled = false
                    var urlsToUpdate = feedUrls.toMutableList()
                    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                        // Each callback removes one occurrence of its URL.
                        urlsToUpdate.remove(url)
                        if (urlsToUpdate.isEmpty()) {
                            mainThreadExecutor.execute {
                                // Once the list is empty, every further callback posts another
                                // task. The flag is read and written only on the main thread, so
                                // completion runs once.
                                if (!completionCalled) {
                                    completionCalled = true
                                    completion()
                                    newsFeedProviders.forEach { it.removeListener(this) }
                                }
                            }
                        }
                    }
                }

                // Listeners are registered and preloading is started on the main thread
                mainThreadExecutor.execute {
                    // The listener is added before preload because a skipped preload posts
                    // synchronously, and that result would otherwise be missed.
                    newsFeedProviders.forEach {
                        it.addListener(newsProviderListener)
                        it.preload()
                    }
                }
            }
            // Runs on the background thread without waiting for the downloads. Folders not among
            // feedUrls are purged.
            newsFeedProviderFactory?.purgeOldFeedFolders(feedUrls.toTypedArray())
        }
    }
}
