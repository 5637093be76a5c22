/*
 * Turns news feed provider callbacks into view models for a single listener. It tracks a view
 * state that moves from initial loading to failed or loaded, and it never leaves loaded once
 * reached. On creation it registers with the provider, posts a view model for any feed already
 * present, then asks the provider to update.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import java.lang.ref.WeakReference

internal class ViewModelUpdater(private val newsFeedProvider: NewsFeedProviderImpl,
                                listener: Listener,
                                onlyIfNoContent: Boolean,
                                private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator)
    : NewsFeedProviderImpl.NewsFeedUpdateListener {


    interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }

    enum class ViewState {
        VIEW_STATE_INITIAL_LOADING,
        VIEW_STATE_LOADING_FAILED,
        VIEW_STATE_CONTENT_LOADED
    }

    /**
     * Held weakly, so this updater does not keep the listener alive; once the listener is
     * collected, updates are silently dropped.
     */
    private val listenerRef = WeakReference(listener)

    private var viewState = ViewState.VIEW_STATE_INITIAL_LOADING

    init {
        // Registers before requesting an update so that feed updates started by
        // updateOnlyIfNoContent reach this listener.
        newsFeedProvider.addListener(this)
        postInitialViewModel()
        newsFeedProvider.updateOnlyIfNoContent(onlyIfNoContent)
    }

    private fun postInitialViewModel() {
        // A feed the provider already holds is shown at once, without a loading state first.
        newsFeedProvider.feed?.let {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, it)
            return
        }

        postViewModelUpdate(ViewState.VIEW_STATE_INITIAL_LOADING, null)
    }

    private fun postViewModelUpdate(viewState: ViewState, feed: NewsFeed?) {
        // Once content has been shown, never fall back to a loading or failed state
        if (this.viewState == ViewState.VIEW_STATE_CONTENT_LOADED &&
                viewState != ViewState.VIEW_STATE_CONTENT_LOADED) {
            return
        }

        val viewModel = when (viewState) {
            // The loading view model's flag is true only while the coordinator is not updating.
            ViewState.VIEW_STATE_INITIAL_LOADING -> ViewModel.newLoadingViewModel(!remoteDataUpdateCoordinator.isUpdating)

            ViewState.VIEW_STATE_LOADING_FAILED -> ViewModel.newLoadingFailedViewModel()

            ViewState.VIEW_STATE_CONTENT_LOADED -> ViewModel.newLoadedViewModel(feed)
        }
        // Recorded only after the guard passes, so CONTENT_LOADED is never overwritten.
        this.viewState = viewState

        listenerRef.get()?.onViewModelUpdate(viewModel)
    }

    /**
     * Must be called to unregister; otherwise the provider keeps a reference to this updater.
     */
    fun onDestroy() {
        newsFeedProvider.removeListener(this)
    }

    /**
     * A null feed counts as a failure. After INITIAL_LOADING then CONTENT_LOADED, a later null
     * feed is ignored by the guard.
     */
    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        if (newsFeed != null) {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, newsFeed)
        } else {
            postViewModelUpdate(ViewState.VIEW_STATE_LOADING_FAILED, null)
        }
    }
}
