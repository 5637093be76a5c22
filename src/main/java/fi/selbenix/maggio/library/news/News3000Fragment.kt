/*
 * Shows one news feed tab inside a paged front section by building a news list controller over its
 * view and feeding it updates from a news feed provider. When an update carries an asset, the list
 * is swapped for a purchase flow view. Arguments written by newInstance are read in onCreate and,
 * lazily, for the feed configuration; the provider's update callback sends each non-null feed into
 * updateViews. Page selection from the front section notifier sets whether the tab is active,
 * which toggles banner ads and gates impression beacon posting. View-bound subscriptions go into
 * viewDisposeBag, cleared in onDestroyView, and fragment-bound ones into disposeBag, disposed in
 * onDestroy.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentN3kListBinding
import fi.selbenix.maggio.library.ui.ContainerVisibilityListener
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.lang.ref.WeakReference

internal class News3000Fragment : Fragment(), ViewModelUpdater.Listener, TabConfigEquality,
    ScrollableFragment, FrontSectionChangeNotifier.FrontSectionChangeNotifierListener, ContainerVisibilityListener,
    NewsFeedProviderImpl.NewsFeedUpdateListener {

    /**
     * Read on first access from the arguments, using the typed getParcelable on API 33 and later
     * and a cast before that.
     */
    private val feedConfiguration: NewsFeedClientConfiguration by lazy {
        val arguments = requireArguments()
        val configuration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable("news_list_configuration", NewsFeedClientConfiguration::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>("news_list_configuration") as? NewsFeedClientConfiguration
        }
        // Throws if the argument is missing or holds another type, so every fragment must be
        // created with a configuration, as newInstance does.
        configuration!!
    }

    /**
     * disposeBag lives as long as the fragment; viewDisposeBag is cleared each time the view is
     * destroyed, so a recreated view can subscribe again.
     */
    private val disposeBag = CompositeDisposable()
    private val viewDisposeBag = CompositeDisposable()

    /**
     * Re-read on every access, so both getters stay null until the async provider exists, and
     * callers must handle null.
     */
    private val adViewProviderRegistry: AdViewProviderRegistry?
        get() = Provider.async?.adViewProviderRegistry

    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    /**
     * Starts with no value, so the combineLatest in setUpImpressionBeacons emits nothing until
     * onPageSelected publishes the first state.
     */
    private val isActivePublisher: BehaviorSubject<Boolean> = BehaviorSubject.create()

    /**
     * Taken from the arguments in onCreate, or -1 when absent, which matches no real page.
     */
    override var position: Int = 0
        private set
    /**
     * Changed only by onPageSelected.
     */
    private var isActiveForTheUser: Boolean = false
    private var binding: MFragmentN3kListBinding? = null
    private var newsListController: News3000ListController? = null
    private var isAuthSection: Boolean = false
    private var newsFeedProvider: NewsFeedProviderImpl? = null
    private var groupId: String? = null
    private var section: String? = null
    private var isDynamicContent: Boolean = false
    private var viewModelUpdater: ViewModelUpdater? = null
    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null
    /**
     * Last non-null feed, kept so updateViews can tell whether the asset changed.
     */
    private var latestNewsFeed: NewsFeed? = null
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null

    private val mediaUploadHelper = WebViewMediaUploadHelper(this)

    private val userProfile: UserProfile = Provider.static.userProfile
    private val frontSectionChangeNotifier: FrontSectionChangeNotifier = Provider.static.frontSectionChangeNotifier
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()

        isAuthSection = feedConfiguration.sendAuthorizationHeader
        // Null when the async provider is not ready yet; then no listener, ViewModelUpdater or
        // feed refresh is set up.
        newsFeedProvider = newsFeedProviderFactory?.getNewsFeedProvider(feedConfiguration)
        position = args.getInt("position", -1)
        groupId = args.getString("group_id", null)
        section = args.getString(SECTION, "")
        isDynamicContent = args.getBoolean(IS_DYNAMIC_CONTENT, false)

        // Sections that send an authorization header refresh on each token emission and on each
        // credentials change.
        if (isAuthSection) {
            Provider.asyncOptionalSingle { entitlementsProvider }
                .toObservable()
                .flatMap { it.value?.jwtObservable ?: Observable.just(Optional<String>(null)) }
                .subscribeBy { startFeedUpdate() }
                .disposeIn(disposeBag)

            Provider.asyncOptionalSingle { oauth2LoginManager }
                .subscribeBy {
                    // Collected in the fragment's lifecycleScope, not the view's, so it runs until
                    // the fragment is destroyed.
                    it.value?.credentialsDidChangeFlow?.onEach { startFeedUpdate() }?.launchIn(lifecycleScope)
                }.disposeIn(disposeBag)
        }

        // Paired with removeListener in onDestroy.
        newsFeedProvider?.addListener(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without a provider no ViewModelUpdater is made, and onViewModelUpdate is never called.
        val newsFeedProvider = newsFeedProvider ?: return
        // Gets the current userVisibleHint as its starting visibility.
        viewModelUpdater = ViewModelUpdater(newsFeedProvider, this, userVisibleHint, remoteDataUpdateCoordinator)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = MFragmentN3kListBinding.inflate(inflater, container, false)

        val context = requireContext()
        // The ad factory lambda holds the container weakly; once the container is gone, it returns
        // null and no ad view is made.
        val containerRef = WeakReference(container)
        val bannerAdViewProvider = FrontSectionBannerAdViewProvider(
            context,
            { adProvider: String, adData: String ->
                val parent = containerRef.get() ?: return@FrontSectionBannerAdViewProvider null
                val widthInDp = Helpers.convertPixelsToDp(context, parent.width.toFloat()).toInt()
                val heightInDp = Helpers.convertPixelsToDp(context, parent.height.toFloat()).toInt()
                // A container not laid out yet has width 0, and so does any width under 1 dp after
                // toInt truncates, so no ad view is requested.
                if (widthInDp == 0) {
                    null
                } else {
                    adViewProviderRegistry?.createAdView(adProvider, adData, widthInDp, heightInDp)
                }
            },
            FrontSectionBannerAdStorage()
        )
        this.bannerAdViewProvider = bannerAdViewProvider

        if (isActiveForTheUser) {
            // if page is not selected, we will not display ads in this fragment. Now this fragment is visible,
            // so we start the ad rotation process.
            bannerAdViewProvider.setAdsAreVisible(true)
        }

        frontSectionChangeNotifier.addListener(this)

        // If this tab is already the current page, it is activated now instead of waiting for a
        // page change event.
        val currentPage = frontSectionChangeNotifier.currentPage
        if (currentPage == position) {
            onPageSelected(position)
        }

        return binding!!.root
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Auth sections refresh whenever they become visible to the user.
        if (isVisibleToUser && isAuthSection) {
            startFeedUpdate()
        }
    }

    private fun setUpImpressionBeacons(controller: News3000ListController) {
        class CombinedValues(val isActive: Boolean, val indexes: Set<NewsListIndex>)

        // Without a beacon poster no impression subscription is made.
        val impressionBeaconPoster = newsFeedProviderFactory?.impressionBeaconPoster ?: return
        // Example: while active, visible sets {1,2} then {2,3} post beacons for 1 and 2, then for
        // 3 only. While the tab is inactive, emissions are filtered before scan, so its stored set
        // stays the last one seen while active.
        Observable
            .combineLatest(
                isActivePublisher,
                controller.visibleNewsIndexesObservable,
                ::CombinedValues
            )
            .filter { it.isActive }
            .map { it.indexes }
            // Only indexes that were not visible in the previous emission are posted, so scan keeps
            // each visible set beside the indexes new in it.
            .scan(Pair(setOf<NewsListIndex>(), setOf<NewsListIndex>())) { (visible, _), it -> Pair(it, it - visible) }
            .subscribeBy {
                // The seed of scan is emitted first with no new indexes, which posts nothing.
                it.second.forEach { index ->
                    controller.positionedItemAtIndex(index).article
                        ?.articleItem?.articleInfo?.article?.impressionBeacons
                        ?.let { impressionBeaconPoster.postToBeacons(it) }
                }
            }
            .disposeIn(viewDisposeBag)
    }

    /**
     * Every resume asks the provider for a fresh feed.
     */
    override fun onResume() {
        super.onResume()
        startFeedUpdate()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        val section = section.orEmpty()

        // Example: group "sports" at position 2 gives "sports-2"; with no group it gives
        // "group-2".
        val stateRestorationIdentifier = "${groupId ?: "group"}-$position"
        val touchInterceptorFrameLayout = view.findViewById<TouchInterceptorFrameLayout>(R.id.m_n3k_content_view)

        // The controller gets the view's lifecycle scope, so its coroutines end with the view.
        val newsListController = News3000ListController(
            activity,
            userProfile,
            feedConfiguration,
            section,
            groupId,
            stateRestorationIdentifier,
            view,
            touchInterceptorFrameLayout,
            newsFeedProvider?.url,
            newsFeedProvider,
            isDynamicContent,
            bannerAdViewProvider = bannerAdViewProvider,
            scope = viewLifecycleOwner.lifecycleScope,
        )
        // Pull-to-refresh starts an update when online; offline it only stops the refresh
        // indicator.
        newsListController.requestFeedRefreshObservable
            .subscribeBy {
                runIfInternet(
                    context,
                    run = {
                        startFeedUpdate()
                    },
                    runElse = {
                        this.newsListController?.cancelRefreshing()
                    }
                )
            }
            .disposeIn(viewDisposeBag)

        // Stored after its subscriptions are set up; the offline branch above reads this field
        // when it runs.
        this.newsListController = newsListController

        // Posting defers viewDidAppear until the view is attached and laid out; a warning is
        // logged if the controller is gone by then.
        view.post {
            this.newsListController?.viewDidAppear() ?: run {
                Log.warn("missed n3k viewDidAppear event")
            }
        }

        setUpImpressionBeacons(newsListController)

        // URLs open only while the fragment has a context; otherwise the event is dropped.
        newsListController.externalUrlOpenObservable
            .subscribeBy { url ->
                context?.let {
                    CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it)
                }
            }
            .disposeIn(viewDisposeBag)
    }

    /**
     * Called by the ViewModelUpdater created in onActivityCreated.
     */
    override fun onViewModelUpdate(viewModel: ViewModel) {
        newsListController?.setViewModel(viewModel)
    }

    override fun resetScroll() {
        newsListController?.scrollToTop()
    }

    private fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val newsFeedConfig = tabConfiguration.newsFeedConfig
        // Matches only when the tab configuration has a non-null feed URL equal to this fragment's
        // URL; tabs without a news feed never match.
        return newsFeedConfig?.url != null && (newsFeedConfig.url == feedConfiguration.url)
    }

    override fun onDestroyView() {
        // The controller is told before view subscriptions are cleared and the binding is dropped,
        // so it can still use them.
        newsListController?.onDestroyView()
        newsListController?.viewDidDisappear() ?: run {
            Log.warn("missed n3k viewDidDisappear event")
        }
        viewDisposeBag.clear()
        binding = null
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registering this fragment with the context passes configuration changes to
        // onConfigurationChanged; it is unregistered in onDetach.
        context.registerComponentCallbacks(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        newsListController?.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        // Releases everything set up in onCreate and onCreateView, including the notifier listener
        // added with each view.
        viewModelUpdater?.onDestroy()
        frontSectionChangeNotifier.removeListener(this)
        newsFeedProvider?.removeListener(this)
        bannerAdViewProvider?.invalidate()
        disposeBag.dispose()
        viewModelUpdater = null
        newsListController = null
        bannerAdViewProvider = null
        super.onDestroy()
    }

    override fun onDetach() {
        // The context is still available here because super.onDetach has not run yet.
        val context = requireContext()
        context.unregisterComponentCallbacks(this)
        super.onDetach()
    }

    companion object {
        const val SECTION = "section"
        const val IS_DYNAMIC_CONTENT = "is_dynamic_content"

        /**
         * The bundle keys written here are the ones onCreate and feedConfiguration read back.
         */
        @JvmStatic
        fun newInstance(
            position: Int,
            newsFeedClientConfiguration: NewsFeedClientConfiguration,
            groupId: String,
            section: String,
            isDynamicContent: Boolean = false,
        ): News3000Fragment {
            val arguments = Bundle()
            arguments.putInt("position", position)
            arguments.putParcelable("news_list_configuration", newsFeedClientConfiguration)
            arguments.putString("group_id", groupId)
            arguments.putString(SECTION, section)
            arguments.putBoolean(IS_DYNAMIC_CONTENT, isDynamicContent)
            return News3000Fragment().apply { setArguments(arguments) }
        }
    }

    override fun onContainerAppeared() {
        newsListController?.onContainerAppeared()
    }

    override fun onContainerDisappeared() {
        newsListController?.onContainerDisappeared()
    }

    /**
     * Example at position 2: page 2 activates the tab and shows ads, page 3 then deactivates it
     * and hides them. Selecting a page again with no state change alters nothing.
     */
    override fun onPageSelected(page: Int) {
        if (isActiveForTheUser && position != page) {
            isActiveForTheUser = false
            bannerAdViewProvider?.setAdsAreVisible(false)
        } else if (!isActiveForTheUser && position == page) {
            isActiveForTheUser = true
            bannerAdViewProvider?.setAdsAreVisible(true)
        }

        // Published on every call, even when the state did not change.
        isActivePublisher.onNext(isActiveForTheUser)
    }

    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        // Null feeds are ignored and do not replace latestNewsFeed, so the next comparison is
        // still against the last real feed.
        if (newsFeed == null) return
        // Views are updated before the feed is stored, so oldFeed is the previous feed.
        updateViews(newsFeed, latestNewsFeed)
        latestNewsFeed = newsFeed
    }

    /**
     * Shows the news list, or the purchase flow view created from the feed's asset when the feed has one.
     *
     * @param newsFeed New updated content for the news feed.
     * @param oldFeed Old content for news feed.
     */
    private fun updateViews(newsFeed: NewsFeed, oldFeed: NewsFeed?) {
        // With no view the update is skipped, but the caller still records the feed as latest.
        val binding = binding ?: return
        val contentAlternativeView = binding.mAlternateViewContainer
        val newsListView = binding.mN3kContentView
        val newsListScrollView = binding.mN3kContentScrollView

        if (newsFeed.asset != null) {
            val sameContent = newsFeed.asset == oldFeed?.asset
            val contentAlternativeViewVisible = contentAlternativeView.visibility == View.VISIBLE
            val purchaseFlowViewPresenter = purchaseFlowViewPresenter

            // The presenter is reused only when the asset is equal, the alternative view is
            // showing and a presenter exists; any other case builds a new one.
            if (sameContent && contentAlternativeViewVisible && purchaseFlowViewPresenter != null) {
                // Asset is same as before, so only the presenter's context is updated.
                purchaseFlowViewPresenter.updateContext()
            } else {
                // The previous presenter, if any, is disposed before the container is reused.
                this.purchaseFlowViewPresenter?.dispose(true)

                // Asset has been added or asset that is shown has been changed.
                // Let's call presenterFromAsset method on presenter factory and create presenter
                contentAlternativeView.visibility = View.VISIBLE
                newsListView.visibility = View.GONE
                newsListScrollView.visibility = View.GONE

                // If no factory is available, no presenter is created and the field becomes null
                // while the alternative view stays visible.
                Provider.purchaseFlowViewPresenterFactory.last { factory ->
                    val presenter = factory?.presenterFromAsset(
                        newsFeed.asset,
                        viewLifecycleOwner.lifecycleScope,
                        contentAlternativeView,
                        PurchaseFlowViewPresenter.Configuration(),
                        mediaUploadHelper,
                    ) {
                        // Completion callback: only dynamic content pops this fragment, and any
                        // error from the pop is logged rather than thrown.
                        Provider.fragmentPresenter.last { fragmentPresenter ->
                            fragmentPresenter?.let {
                                if (isDynamicContent) {
                                    try {
                                        it.popFragment()
                                    } catch (e: Throwable) {
                                        Log.warn(e)
                                    }
                                }
                            }
                        }
                    }
                    presenter?.presentView()
                    this.purchaseFlowViewPresenter = presenter
                }

                // Disable swipe to refresh, we should not be able to "refresh" purchase flows etc...
                binding.mNewsListRefreshContainer.isEnabled = false
            }
        } else {
            // Without an asset, any purchase flow is torn down and its views removed before the
            // list is shown again.
            this.purchaseFlowViewPresenter?.dispose(removeWebView = true)
            this.purchaseFlowViewPresenter = null
            contentAlternativeView.removeAllViews()
            contentAlternativeView.visibility = View.GONE
            newsListView.visibility = View.VISIBLE
            newsListScrollView.visibility = View.VISIBLE

            // Only feeds without an asset reach the list controller.
            newsListController?.onFeedUpdated(newsFeed)

            // Re-Enable swipe to refresh.
            binding.mNewsListRefreshContainer.isEnabled = true
        }
    }
}
