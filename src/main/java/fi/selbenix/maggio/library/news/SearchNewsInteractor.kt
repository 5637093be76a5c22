/*
 * Runs news searches and streams their results. update builds a search URL from the text, obtains
 * a temporal feed provider for it and listens to it. Every update from that provider is emitted on
 * contentAvailable as a SearchResult. refresh re-runs the current search. Because a PublishSubject
 * is used, subscribers see only results emitted after they subscribe.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

internal class SearchNewsInteractor(urlTemplate: String, private val id: String?) : NewsFeedProviderImpl.NewsFeedUpdateListener {

    data class SearchResult(
        val feed: NewsFeed?
    )

    private val urlProvider = SearchFeedURLProvider(urlTemplate)

    private var currentSearchResultFeedProvider: NewsFeedProviderImpl? = null

    private val skipLayoutSubject = PublishSubject.create<SearchResult>()

    private val feedProviderFactory: NewsFeedProviderFactory?
        get() {
            val async = Provider.async
            return async?.newsFeedProviderFactory
        }

    val contentAvailable: Observable<SearchResult>
        get() = skipLayoutSubject

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        skipLayoutSubject.onNext(SearchResult(feed))
    }

    fun refresh() {
        currentSearchResultFeedProvider?.update()
    }

    fun update(text: String) {
        // Text that gives no URL changes nothing, and the previous search stays current.
        val url = urlProvider.getUrl(text) ?: return
        val feedProvider = feedProviderFactory?.getTemporalFeedProvider(url, id)
        // If no factory or provider is available, the previous search also stays current.
        if (feedProvider != null) {
            // The previous search's provider is let go, so its late updates are not emitted.
            currentSearchResultFeedProvider?.removeListener(this)
            feedProvider.addListener(this)
            feedProvider.update()
            currentSearchResultFeedProvider = feedProvider
        }
    }
}
