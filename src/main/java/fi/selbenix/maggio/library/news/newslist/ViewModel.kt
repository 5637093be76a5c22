package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed

/**
 * What a news list shows besides its items: the progress bar, the refresh indicator or the
 * loading-failed text.
 */
data class ViewModel(
    val feed: NewsFeed?,
    val isProgressBarVisible: Boolean,
    val isRefreshing: Boolean,
    val isLoadingFailedViewVisible: Boolean,
) {
    companion object {
        fun newLoadedViewModel(feed: NewsFeed?) = ViewModel(feed, false, false, false)

        fun newLoadingViewModel(showProgressBar: Boolean) = ViewModel(null, showProgressBar, false, false)

        fun newLoadingFailedViewModel() = ViewModel(null, false, false, true)

        fun newRefreshingViewModel(feed: NewsFeed?) = ViewModel(feed, false, true, false)
    }
}
