package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

/**
 * Class NewsFeedsUpdatesObserver gives reactive access to all of the feeds contained in the tab
 * configuration in [UserProfile] and in the local news feeds.
 *
 * It observes the local news feed id list for changes and behaves accordingly.
 */
class NewsFeedsUpdatesObserver(
    private val userProfile: UserProfile,
    private val sharedPreferences: SharedPreferences,
) {
    private val newsFeedProviders = mutableListOf<NewsFeedProviderImpl>()

    /**
     * A PublishSubject does not replay, so subscribers get only the lists emitted after they
     * subscribe.
     */
    private val feedsPublisher = PublishSubject.create<List<NewsFeed>>()

    private val localNewsFeedIdListManager = LocalNewsFeedIdListManager(sharedPreferences)

    private val newsFeedProviderFactory
        get() = Provider.async?.newsFeedProviderFactory

    private val newsProviderListener = object : NewsFeedProviderImpl.NewsFeedUpdateListener {
        override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
            // Null updates are ignored. A failed download after a successful one still posts the
            // earlier non-null feed.
            if (feed != null) {
                onFeedsUpdated()
            }
        }
    }

    /**
     * Emits every provider's current feed and skips providers without one. The list can be shorter
     * than the provider list, or empty.
     */
    private fun onFeedsUpdated() {
        val feeds = mutableListOf<NewsFeed>()
        for (feedProvider in newsFeedProviders) {
            feedProvider.feed?.let { feeds.add(it) }
        }
        feedsPublisher.onNext(feeds)
    }

    private fun updateFeedsListener() {
        // Detaches from the old providers first, so feeds dropped from the configuration stop
        // triggering emissions.
        newsFeedProviders.forEach { it.removeListener(newsProviderListener) }
        newsFeedProviders.clear()

        val filteredTabConfigurations = userProfile.tabConfigurationsFilteredWithTabGroups
            ?.toMutableList()
        val localNewsFeedIdList = localNewsFeedIdListManager.getIds()
        val localNewsFeeds =
            localNewsFeedIdList.mapNotNull { id -> userProfile.tabConfigurations?.find { it.identifier == id } }
        // If the filtered configurations are null, the local feeds are ignored too and no
        // providers are observed.
        filteredTabConfigurations?.addAll(localNewsFeeds)

        for (tabConfig in filteredTabConfigurations ?: emptyList()) {
            val newsFeedConfig = tabConfig.newsFeedConfig ?: continue
            val newsFeedProvider = newsFeedProviderFactory?.getNewsFeedProvider(newsFeedConfig) ?: continue
            newsFeedProviders.add(newsFeedProvider)
        }

        newsFeedProviders.forEach { it.addListener(newsProviderListener) }
    }

    val feedsObservable: Observable<List<NewsFeed>>
        get() = feedsPublisher

    /**
     * Must be declared before init, because property initializers and init blocks run in source
     * order.
     */
    private val disposeBag = CompositeDisposable()

    // first creation of this observer also triggers an initial update of this instance
    init {
        localNewsFeedIdListManager
            .updatedIdsObservable
            .subscribeBy {
                updateFeedsListener()
            }.disposeIn(disposeBag)
        updateFeedsListener()
    }

    fun stop() {
        // Stops following id-list changes and detaches the listener from the current
        // providers.
        disposeBag.dispose()
        newsFeedProviders.forEach { it.removeListener(newsProviderListener) }
    }
}
