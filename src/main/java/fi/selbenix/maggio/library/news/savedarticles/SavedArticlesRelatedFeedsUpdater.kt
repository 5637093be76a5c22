/*
 * Refreshes the news feeds of selected tabs whenever the set of saved article ids changes. Each
 * emission from the given observable is debounced, and then every matching tab that has a news
 * feed config has its feed provider updated.
 */
package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class SavedArticlesRelatedFeedsUpdater(
    private val userProfile: UserProfile,
    private val tabIds: List<String> = listOf("saved"),
    savedArticlesObserver: Observable<Set<String>>,
    private val disposeBag: CompositeDisposable,
) {
    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    init {
        // The 500 ms debounce turns a burst of saves or removals into one refresh. Clearing the
        // shared dispose bag stops the refreshes.
        savedArticlesObserver
            .debounce(500, TimeUnit.MILLISECONDS)
            .subscribeBy { updateFeeds() }
            .disposeIn(disposeBag)
    }

    private fun updateFeeds() {
        // A null tab list is treated as no tabs. If the async provider is missing, no feed is
        // updated.
        val configs = userProfile.getTabConfigurationsFilteredWithTabGroups()
            ?.filter { tabIds.contains(it.identifier) }
            ?: emptyList()
        for (tabConfiguration in configs) {
            val feedConfig = tabConfiguration.newsFeedConfig ?: continue
            newsFeedProviderFactory?.getNewsFeedProvider(feedConfig)?.update()
        }
    }
}
