/*
 * Shows a horizontally swipeable run of news articles and slot ads, driven by a JavaScript-backed
 * article source, with a top bar, a scroll indicator, a paywall meter strip and overlays for
 * purchase, sign-in and register. onCreate reads the arguments and builds the article source, the
 * swiper model, the pager adapter and the swiper controller, and forwards model events to the
 * controller. onCreateView inflates the layout and inserts the controller's view. onPageDidAppear
 * then handles each page: it updates the title, top bar and paywall and sends analytics. Most
 * handlers read currentIndex, which is set as each page appears. Only one purchase flow overlay is
 * tracked at a time, in purchaseFlowViewPresenter.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueResult
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onLinkClickedFromArticle
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.analytics.onArticlePaymeterConsumed
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.news.photogallery.PhotoGalleryFragment
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackers
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.ui.SubscriptionRestoreUiNotifier
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.titleModeFromNavigationSource
import fi.selbenix.maggio.library.ui.view.ConfigurableScrollingViewBehavior
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.enableHideBarOnScroll
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import fi.selbenix.swiper.Swiper
import fi.selbenix.swiper.SwiperView
import fi.selbenix.swiper.SwiperViewController
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Swipeable view of news articles with the top bar, paywall overlays and analytics around them.
 */
class NewsArticleFragment : Fragment(), NewsPagerAdapter.WebViewListener, Swiper.Delegate,
    NewsPagerAdapter.DataSetListener, PaywallInfoProvider, NewsPaywallArticleAccessStateListener,
    PurchaseFlowViewPresenter.Listener, NewsPaywallStateListener, PaywallMeterOverlay.Listener {

    /**
     * Source of localized strings, such as the close button label and the fallback section title.
     */
    private val localeContext = Provider.static.localeContext

    /**
     * Starts as the argument value, becomes BackButton on resume and Article(title) after each
     * page's paywall model arrives, and is passed to analytics and to every purchase flow context.
     */
    private lateinit var navigationSource: NavigationSource
    /**
     * Stays as the value read from the arguments; only the top bar title mode is derived from it,
     * so later changes to navigationSource never change the title mode.
     */
    private lateinit var originalNavigationSource: NavigationSource

    /**
     * Read from KEY_GROUP_ID in onCreate and used only to look up the front tab tracker.
     */
    private var groupId: String? = null

    /**
     * Created in onCreate; openGallery treats a null provider as offline.
     */
    private var networkStateProvider: NetworkStateProvider? = null

    /**
     * Receives page-view and overlay events; its onClose runs on both pause and destroy.
     */
    private val eventListener = PageViewAnalyticsEventWriter()
    /**
     * Assigned in onCreate only after every configuration check passes, and read by paging, title
     * and gallery code.
     */
    private lateinit var fragmentArticles: NewsArticleFragmentArticles
    private lateinit var newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration
    private lateinit var adManager: AdManager

    /**
     * Set at the end of onCreate's setup and cleared in onDestroy; onCreateView shows no swiper
     * when it is null.
     */
    private var swiperController: SwiperViewController? = null
    private var newsPagerAdapter: NewsPagerAdapter? = null

    private val newsPaywallHtmlProvider = Provider.static.assetPackHtmlProvider
    /**
     * The paywall argument is evaluated when the fragment object is constructed, so the provider
     * holds the paywall available at that moment.
     */
    private val paywallViewModelProvider = ViewModelProvider(
        getPaywall(),
        newsPaywallHtmlProvider,
        localeContext,
    )

    private val screenTracker = Provider.static.screenTracker
    /**
     * Called through paywallIapContext after a restore, with the product description and whether
     * the restore succeeded.
     */
    private val subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier()

    private val userProfile = Provider.static.userProfile

    /**
     * The first callback returns true whatever the input; the second forwards restore results to
     * subscriptionRestoreUiNotifier.
     */
    private val paywallIapContext = PaywallIapContext(
        { true },
        { productDescription, restoreSucceed ->
            subscriptionRestoreUiNotifier.notifyUserIfNeeded(
                productDescription,
                restoreSucceed
            )
        },
    )

    /**
     * Created in onCreate from the purchase manager factory, when that factory exists, and
     * disposed in onDestroy.
     */
    private var purchaseManager: PurchaseManager? = null
    /**
     * The purchase flow overlay currently open, or null. While it is set, updatePaywallScreen
     * opens no new paywall screen. The close, reset and close-view handlers dispose it and reset
     * it to null.
     */
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null

    /**
     * Found in the top bar; visibility follows whether the current entry is an article.
     */
    private var shareArticleButton: ImageButton? = null

    private var toolbarScrollIndicator: ToolbarScrollIndicator? = null
    private var topBarContainer: FrameLayout? = null
    private var topBar: View? = null
    private var titleView: TextView? = null
    private var paywallMeterStripView: PaywallMeterStripView? = null
    /**
     * Parent for the purchase flow overlays and for the fullscreen video view; set to null in
     * onDestroyView, and every overlay opener returns early when it is null.
     */
    private var overlayContainer: ViewGroup? = null

    /**
     * Holds the subscriptions made for the view and for pages; cleared in onDestroyView, which
     * stops them together.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * From KEY_FORCED_BACK_TITLE; when present it becomes the title whenever the article counter
     * is not shown.
     */
    private var forcedBackTitle: String? = null

    /**
     * From KEY_MODAL; when true it forces the close button and rules out the section-name title.
     */
    private var modal = false

    private var swiperView: SwiperView? = null

    /**
     * The three fullscreen-video fields are set together in onShowCustomView and cleared together
     * in onHideCustomView; a non-null fullscreenWebView makes the back press leave fullscreen
     * first.
     */
    private var videoViewContainer: FrameLayout? = null
    private var fullscreenWebView: WebView? = null
    private var webViewScrollPositionBeforeFullscreen: Int? = null

    /**
     * Section title of the content passed in; the analytics section map is built for this section.
     */
    private var sourceArticleSection: String? = null
    /**
     * Maps section names to publisher ids, used to name the section in analytics and in the title.
     */
    private var articleSectionMap: ArticleSectionMap? = null
    /**
     * The pan percent from the previous onPan call; comparing it with the next one gives the swipe
     * direction.
     */
    private var previousPercent = 0f
    /**
     * Starts as TAP and changes only in onPan once a pan has a positive percent; sent with every
     * analytics event.
     */
    private var navigationGesture = Gesture.TAP
    private val insetsViewModel: InsetsViewModel by activityViewModels()

    /**
     * This must always be updated BEFORE the user has requested metered access to the article
     */
    private var analyticsRequestedAccessForArticle: NewsArticle? = null

    /**
     * From KEY_UPDATE_FRONT_TAB, default true; when false updateFrontTabTracker does nothing.
     */
    private var isUpdatingFrontTabTrackerEnabled = true
    private var frontTabTracker: FrontTabTracker? = null

    private var showArticleCounter = false
    /**
     * Null until the first page appears, and every handler that needs the current article returns
     * early before then.
     */
    private var currentIndex: Int? = null
    /**
     * A data class, so equality compares both article and index; onResume relies on this.
     */
    data class ArticleWithIndex(
        val article: NewsArticle,
        val index: Int
    )
    /**
     * Set only when a page sends its page view directly, meaning it had no overlay and no paywall.
     * onResume compares against it to decide whether to resend.
     */
    private var latestArticleForPageView: ArticleWithIndex? = null

    /**
     * Whether the app configuration disables the article swiper overscroll fix.
     */
    private val disableOverscrollFix: Boolean
        get() = userProfile.appConfig?.disableArticleSwiperOverscrollFix ?: false

    /**
     * Swiping is enabled when it is allowed by default or by a web view event, and web view
     * overscroll does not block it.
     */
    private var swiperEnabledByDefault = true
    private var swiperEnabledByWebViewEvent = true
    /**
     * Changed only through onAllowHorizontalScroll, and only when the overscroll fix is not
     * disabled in the app configuration.
     */
    private var swiperEnabledByWebViewOverscroll = true

    override fun onPaywallMeterRegister(params: Map<String, String>) = showRegister(params)

    override fun onPaywallMeterSignIn(params: Map<String, String>) = openSignIn(params)

    /**
     * Opens the subscribe screen over the current article. The access string is computed once here
     * and then replayed by the loader, so the screen receives the access state from the moment it
     * was opened. The new presenter becomes purchaseFlowViewPresenter.
     */
    override fun onPaywallMeterSubscribe(params: Map<String, String>) {
        val overlayContainer = overlayContainer ?: return
        val currentIndex = currentIndex ?: return

        lifecycleScope.launchWithOuterScope {
            val article = currentArticle() ?: return@launchWithOuterScope

            val access = articleAccess(currentIndex)
            // Wraps the already computed access string as a Single, which
            // PurchaseFlowViewPresenter takes as its loader.
            val paywallLoader = Singles.fromClosure<String> { resultHandler, _ ->
                resultHandler(access)
            }
            val paywall = getPaywall()
            val viewPresenter = PurchaseFlowViewPresenter(
                newsPaywallHtmlProvider,
                AssetPackHtmlFile.PaywallScreen,
                overlayContainer,
                paywall,
                paywallIapContext,
                paywallLoader,
                lifecycleScope,
                PurchaseFlowType.PURCHASE.value
            )

            viewPresenter.listener = this@NewsArticleFragment
            viewPresenter.presentView(
                ArticleContext(NewsArticleIdentification(article), navigationSource),
                PurchaseFlowViewPresenter.InjectionContextDefault(params)
            )
            purchaseFlowViewPresenter = viewPresenter
        }
    }

    /**
     * A null product id ends the call. Otherwise purchase errors go to the adapter's meter overlay
     * instead of to a purchase flow view.
     */
    override fun onPaywallOverlayStartPurchase(productIdentifier: String?) {
        startPurchase(productIdentifier ?: return, newsPagerAdapter?.getPaywallMeterOverlay())
    }

    /**
     * Disposes the open flow before the debug meter reset, so no stale overlay stays over the
     * article after the reset.
     */
    override fun onResetMeterClicked() {
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
        getPaywall()?.debug_resetMeter()
    }

    /**
     * Purchase errors are reported to the flow view that started the purchase.
     */
    override fun onStartPurchase(productIdentifier: String) {
        startPurchase(productIdentifier, purchaseFlowViewPresenter)
    }

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    /**
     * A flow opened as PAYWALL is disposed with false and then the whole swiper closes, because
     * the article stays blocked. Any other flow, such as sign-in or register, is disposed with
     * true and the reader stays on the article.
     */
    override fun onCloseButtonClicked() {
        val isPaywallPresent = purchaseFlowViewPresenter?.initialContext == PurchaseFlowType.PAYWALL.value
        purchaseFlowViewPresenter?.dispose(!isPaywallPresent)
        purchaseFlowViewPresenter = null
        if (isPaywallPresent) {
            closeSwiper()
        }
    }

    /**
     * Disposes the open flow with true and forgets it, leaving the swiper open.
     */
    override fun onCloseViewRequest() {
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
    }

    /**
     * Stores the web view's request and recomputes the combined swipe flag.
     */
    override fun onSetSwipingEnabled(enabled: Boolean) {
        swiperEnabledByWebViewEvent = enabled
        updateSwiperEnabledFlag()
    }

    /**
     * When the app configuration disables the overscroll fix, web view overscroll reports are
     * ignored and the flag stays as it was.
     */
    override fun onAllowHorizontalScroll(isAllow: Boolean) {
        if (!disableOverscrollFix) {
            swiperEnabledByWebViewOverscroll = isAllow
            updateSwiperEnabledFlag()
        }
    }

    /**
     * Enters fullscreen video only when the host is an OrientationControlActivity and the custom
     * view is a FrameLayout; otherwise nothing changes. The view fills overlayContainer, and the
     * window gets the fullscreen flag and full orientation support.
     */
    override fun onShowCustomView(
        view: WebView,
        customView: View,
        callback: WebChromeClient.CustomViewCallback
    ) {
        (context as? OrientationControlActivity)?.let { activity ->
            if (customView is FrameLayout) {
                videoViewContainer = customView
                fullscreenWebView = view
                this@NewsArticleFragment.overlayContainer?.addView(
                    customView,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
                // The web view's vertical scroll is stored so that onHideCustomView can return the
                // reader to the same spot.
                webViewScrollPositionBeforeFullscreen = view.scrollY
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                activity.enableFullOrientationSupport()
            }
        }
    }

    /**
     * Reverses onShowCustomView: it clears the fullscreen flag, removes the video view, resets the
     * three fields and restores the default orientation. The back press callback also calls it.
     */
    override fun onHideCustomView(view: WebView) {
        (context as? OrientationControlActivity)?.let { activity ->
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

            // The saved scroll position is reapplied 300 ms later on the current looper, keeping
            // the current horizontal scroll.
            webViewScrollPositionBeforeFullscreen?.let { position ->
                AndroidVersionUtils.currentLooperHandler().postDelayed(300L) {
                    view.scrollTo(view.scrollX, position)
                }
            }

            overlayContainer?.removeView(videoViewContainer)
            videoViewContainer = null
            webViewScrollPositionBeforeFullscreen = null
            fullscreenWebView = null
            activity.setDefaultOrientationSupport()
        }
    }

    /**
     * Opens the sign-in screen with no injected parameters.
     */
    override fun onOpenSignIn() = openSignIn(emptyMap())

    /**
     * The requested article is read and cleared before the currentIndex check, so each access
     * change consumes it once, even when no page is current.
     */
    override fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: NewsArticleIdentification) {
        val requestedArticle = analyticsRequestedAccessForArticle
        analyticsRequestedAccessForArticle = null

        val currentIndex = currentIndex ?: return
        lifecycleScope.launch {
            sendAnalyticsForPaywall(article, requestedArticle, currentIndex)
        }
    }

    /**
     * Any paywall state change cancels a pending metered-access request. It then reloads the
     * paywall view model for the current page and applies it, or logs and stops if the model
     * fails.
     */
    override fun newsPaywallDidChangeState(newsPaywall: NewsPaywall) {
        analyticsRequestedAccessForArticle = null

        val currentIndex = currentIndex ?: return
        lifecycleScope.launchWithOuterScope {
            val article = newsArticleAtIndex(currentIndex) ?: return@launchWithOuterScope
            val viewModelResult = paywallViewModelProvider.viewModel(article).valueResult()
            viewModelResult.exceptionOrNull()?.let { error ->
                Log.error("Error getting viewModel for article $article: $error")
                return@launchWithOuterScope
            }

            updatePaywall(viewModelResult.getOrThrow(), article)
        }
    }

    /**
     * Refreshes the paywall UI for the current page. It sends the page view only if the paywall
     * change concerns the article whose metered access was requested and that article is still on
     * screen.
     */
    private suspend fun sendAnalyticsForPaywall(article: NewsArticleIdentification?, requestedArticle: NewsArticle?, currentIndex: Int) {
        val currentArticleAtIndex = newsArticleAtIndex(currentIndex) ?: return
        val viewModelResult = paywallViewModelProvider.viewModel(currentArticleAtIndex).valueResult()
        // also returns the error itself, so the elvis branch, updatePaywall, runs only when the
        // view model loaded without error.
        viewModelResult.exceptionOrNull()?.also { error ->
            Log.error("Error getting view model for article $currentArticleAtIndex: $error")
        } ?: updatePaywall(viewModelResult.getOrThrow(), currentArticleAtIndex)

        // Three conditions must hold: a request was pending, the changed article is that request,
        // and the current page still shows it. A swipe away before the access change arrives sends
        // nothing.
        if (requestedArticle != null &&
            NewsArticleIdentification(requestedArticle) == article &&
            currentArticleAtIndex == requestedArticle
        ) {
            swiperView?.let {
                analyticsSendOnNavigatedToPage(requestedArticle)
            }
        }
    }

    /**
     * Builds the whole swiper pipeline from the arguments. Each early return leaves later fields
     * unset and swiperController null, so onCreateView shows only the empty layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a context or arguments, onCreate stops here and nothing further is set up.
        val context = context as? Activity ?: return
        val arguments = arguments ?: return

        networkStateProvider = NetworkStateProvider(context)
        forcedBackTitle = arguments.getString(KEY_FORCED_BACK_TITLE)

        // The !! throws if no ad manager is provided.
        adManager = Provider.adManager.get()!!

        // From Android 13 (TIRAMISU) the typed getParcelable is used; older versions cast the
        // untyped result. Either way a missing configuration throws.
        newsArticlesDisplayConfiguration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(KEY_NEWS_DISPLAY_CONFIGURATION, NewsArticlesDisplayConfiguration::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>(KEY_NEWS_DISPLAY_CONFIGURATION) as? NewsArticlesDisplayConfiguration
        } ?: error("articlesDisplayConfiguration is null")

        val appConfig = userProfile.appConfig
        val asjs = appConfig?.newsConfig?.asjs?.takeIf { it.isNotEmpty() }
        val isWithArrowButtons = appConfig?.getNavigationMode() == NavigationMode.WITH_BUTTONS

        // The navigation source is required: the !! throws when the argument is missing or of
        // another type.
        originalNavigationSource = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(KEY_NAVIGATION_SOURCE, NavigationSource::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>(KEY_NAVIGATION_SOURCE) as? NavigationSource
        })!!
        navigationSource = originalNavigationSource

        // The content supplies the section title, the articles used for the index fallback and the
        // content file path; when missing, error() throws.
        val content = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(KEY_CONTENT, ArticleSwiperContent::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>(KEY_CONTENT) as? ArticleSwiperContent
        } ?: error("no content")
        sourceArticleSection = content.sectionTitle
        // The section map is built once, here, from the feed of the content's section.
        articleSectionMap = createArticleSectionMapForAnalytics(appConfig, content.sectionTitle)

        val publisherId = arguments.getString(KEY_SOURCE_ARTICLE_PUBLISHER_ID)

        val configuration = userProfile.appConfig
        val topBarConfig = configuration?.topBarConfig

        // The argument is inverted; the inverted value is also passed to the articles source as
        // its last argument.
        swiperEnabledByDefault = !arguments.getBoolean(KEY_SHOULD_DISABLE_SWIPER)

        // Every one of these values is required. Arrow-button navigation in particular must be
        // configured, or no swiper is built.
        if (appConfig == null || asjs == null || !isWithArrowButtons || publisherId == null || topBarConfig == null) {
            Log.warn("No ASJS or top bar config found, couldn't create news swiper")
            return
        }

        val contentHash = arguments.getString(KEY_SOURCE_ARTICLE_CONTENT_HASH)
        val feedUrl = arguments.getString(KEY_SOURCE_FEED_URL)
        // Bundle.getInt returns 0 for a missing key, so only a stored negative index is treated as
        // unknown and triggers the search below.
        var sourceArticleFeedIndex = arguments.getInt(KEY_SOURCE_ARTICLE_FEED_INDEX).takeIf { it >= 0 }

        // Linear search for the article matching both publisher id and content hash. With articles
        // A, B, C and B matching, the index is 1; with no match it becomes -1.
        if (sourceArticleFeedIndex == null) {
            // Fall back to finding the article by its id when the feed index is missing
            var index = 0
            var found = false
            for (article in content.articles) {
                if (article.publisherId == publisherId && article.contentHash == contentHash) {
                    found = true
                    break
                }
                index++
            }

            if (!found) {
                index = -1
            }

            sourceArticleFeedIndex = index

            Log.warn("Presenting article with unknown original index, falling back on index based on article id: $sourceArticleFeedIndex")
        }

        // Both !! calls throw if the async providers or the shared Cronet engine are unavailable.
        val analyticsContext = getAnalyticsContextProvider()!!.analyticsContext()
        val cronetEngine = getNewsCronetEngine()!!
        val newsRuntime = JavaScriptRuntimeWrapper(appConfig, cronetEngine)
        // The JavaScript source receives the starting article, the feed and content location, the
        // analytics context and whether swiping is disabled.
        val articlesSource = NewsArticleSequenceJavaScriptSource(
            asjs,
            appConfig,
            newsRuntime,
            navigationSource,
            publisherId,
            contentHash,
            feedUrl,
            content.contentFilePath,
            sourceArticleFeedIndex,
            analyticsContext,
            lifecycleScope,
            !swiperEnabledByDefault
        )
        // The swiper model starts from the article named in the arguments and runs its work in the
        // fragment's lifecycle scope.
        val swiper = NewsArticleFragmentArticlesSwiper2(
            articlesSource,
            NewsArticleIdentification(publisherId, contentHash),
            lifecycleScope
        )
        fragmentArticles = swiper

        // The access information is computed when the Single is subscribed, from whichever page is
        // current then; it is "unknown" before any page appears.
        val accessInformation = lifecycleScope.coroutineSingle {
            currentArticle()?.let {
                articleAccess(it)
            } ?: "unknown"
        }
        // The two listeners before lifecycleScope are passed only when a paywall exists; otherwise
        // the adapter gets null for both.
        val adapter = NewsPagerAdapter(
            context,
            this,
            this,
            paywallIapContext,
            fragmentArticles,
            adManager,
            newsArticlesDisplayConfiguration.allowWebViewUserZoom,
            newsArticlesDisplayConfiguration.ignoreSystemTextSize,
            accessInformation,
            this.takeIf { getPaywall() != null },
            this.takeIf { getPaywall() != null },
            lifecycleScope
        )
        newsPagerAdapter = adapter
        val swiperController = SwiperViewController(context, adapter, this)
        updateSwiperEnabledFlag()

        // Translates each model event into the matching controller event. Adding entries also
        // makes the adapter update its ads, because the ad positions depend on the list.
        swiper.sendEvent = { event ->
            swiperController.handleEvent(
                when (event) {
                    is NewsArticleFragmentArticles.Event.EntriesAdded ->
                        SwiperViewController.Event.EntriesAdded(event.indexes)
                    is NewsArticleFragmentArticles.Event.EntryRemoved ->
                        SwiperViewController.Event.EntryRemoved(event.index)
                    NewsArticleFragmentArticles.Event.StateUpdated ->
                        SwiperViewController.Event.StateUpdated
                }
            )
            if (event is NewsArticleFragmentArticles.Event.EntriesAdded) {
                // have to update ads when list changes
                adapter.updateAds()
            }
        }

        this.swiperController = swiperController
        // The adapter follows the controller's current page flow, so page changes in the
        // controller reach the adapter.
        adapter.followCurrentPage(swiperController.currentPageFlow)

        groupId = arguments.getString(KEY_GROUP_ID)
        frontTabTracker = FrontTabTrackers.get(groupId)

        // Registered here and removed in onDestroy, so paywall state changes reach this fragment
        // for its whole lifetime.
        val paywall = getPaywall()
        paywall?.addStateListener(this)

        purchaseManager = getPurchaseManagerFactory()?.create(context, paywallIapContext)
        modal = arguments.getBoolean(KEY_MODAL, false)
        isUpdatingFrontTabTrackerEnabled = arguments.getBoolean(KEY_UPDATE_FRONT_TAB, true)

        // Back handling, tied to this fragment's lifecycle: the first press leaves fullscreen
        // video if it is showing. Otherwise the callback switches itself off, updates the front
        // tab and lets the activity handle back.
        activity?.onBackPressedDispatcher?.addCallback(
            this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Leave fullscreen video first
                    fullscreenWebView?.let {
                        onHideCustomView(it)
                        return
                    }
                    // Disabling before calling onBackPressed keeps the dispatcher from sending the
                    // same press back into this callback.
                    isEnabled = false
                    updateFrontTabTracker()
                    activity?.onBackPressed()
                }
            }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate view.
        val fragmentView = inflater.inflate(R.layout.m_news_swiper, container, false)

        // requireViewById throws if the layout lacks the container, whereas the findViewById
        // lookups below may return null.
        val swiperViewContainer = fragmentView.requireViewById<FrameLayout>(R.id.m_articles_swiperview_container)
        toolbarScrollIndicator = fragmentView.findViewById(R.id.m_articles_toolbar_scrollindicator)
        topBarContainer = fragmentView.findViewById(R.id.m_top_bar_container)
        val appBarLayout = fragmentView.findViewById<AppBarLayout>(R.id.appbar)
        overlayContainer = fragmentView.findViewById(R.id.m_overlay_container)

        val appConfig = userProfile.appConfig
        val isWithArrowButtons = appConfig?.getNavigationMode() == NavigationMode.WITH_BUTTONS
        val topBarConfig = appConfig?.topBarConfig
        val asjs = appConfig?.newsConfig?.asjs?.takeIf { it.isNotEmpty() }

        // Top bar
        val topBarContent: View
        // These are the same conditions onCreate requires, publisher id aside. Under them the
        // arrow-button top bar is used, and it starts with no share options and Bookmark off until
        // the article data arrives.
        if (isWithArrowButtons && asjs != null && topBarConfig != null) {
            topBarContent = layoutInflater.inflate(R.layout.m_buttons_tabbar_content, topBarContainer, false).apply {
                id = R.id.m_tabbar_content
                topBarContainer?.addView(this)
            }
            topBar = topBarContent

            configureTopBar(
                topBarConfig,
                fragmentView,
                emptyList(),
                mapOf("Bookmark" to false),
                emptyMap()
            )

            // The arrow-button bar replaces the page scroll indicator, so the indicator is hidden.
            toolbarScrollIndicator?.visibility = View.GONE
        } else {
            // Fallback top bar for every other configuration; it holds the title, close, back and
            // share views found below.
            topBarContent = layoutInflater.inflate(R.layout.m_articles_top_bar_content, topBarContainer, false)
            topBarContainer?.addView(topBarContent)
        }

        // Hide-on-scroll is on only for the ShrinkAndHideControlsOnScroll behavior.
        val hideTopBarOnScroll = appConfig?.newsConfig?.articleViewTopBarScrollBehavior == ArticleViewTopBarScrollBehavior.ShrinkAndHideControlsOnScroll
        topBarContainer.enableHideBarOnScroll(hideTopBarOnScroll)

        val paywallContentView = fragmentView.requireViewById<ViewGroup>(R.id.article_content_container)

        // Attach the configurable scrolling behavior to the content container
        paywallContentView.layoutParams = (paywallContentView.layoutParams as? CoordinatorLayout.LayoutParams)?.apply {
            // The behavior is attached only when the content container sits in a
            // CoordinatorLayout.
            behavior = ConfigurableScrollingViewBehavior(paywallContentView.context, null)
        }

        // Create PaywallMeterStrip
        if (getPaywall() != null) {
            paywallMeterStripView = PaywallMeterStripView(
                requireContext(),
                newsArticlesDisplayConfiguration.paymeterBackgroundColor.colorForCurrentTheme(context),
                newsArticlesDisplayConfiguration.paymeterTextColor.colorForCurrentTheme(context)
            )

            paywallMeterStripView?.setOnGetAccessClickListener { onPaywallMeterSubscribe(emptyMap()) }

            // The meter strip does not scroll with the app bar
            paywallMeterStripView?.layoutParams = AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                scrollFlags = 0
            }
            paywallMeterStripView?.visibility = View.GONE

            appBarLayout?.addView(paywallMeterStripView)
        }

        // Shows 0 steps when the adapter was not created.
        toolbarScrollIndicator?.setNumSteps(newsPagerAdapter?.getPageCount() ?: 0)

        titleView = topBarContainer?.findViewById(R.id.m_articles_top_scroll_bar_title)
        titleView?.setTextColor(newsArticlesDisplayConfiguration.articleBrowserForegroundColor.colorForCurrentTheme(context))

        val swiperScrollView = toolbarScrollIndicator?.findViewById<View>(R.id.m_scroll_indicator)
        val swiperScrollViewBackground = toolbarScrollIndicator?.findViewById<View>(R.id.m_scroll_indicator_background)

        val configuration = newsArticlesDisplayConfiguration

        // The counter setting is read here and used by updateTitle.
        showArticleCounter = configuration.showArticleCounter
        swiperScrollView?.setBackgroundColor(configuration.articleBrowserTintColor.colorForCurrentTheme(context))
        swiperScrollViewBackground?.setBackgroundColor(configuration.articleBrowserDividerColor.colorForCurrentTheme(context))

        // Without a controller, because onCreate stopped early, the layout is returned without the
        // swiper, close mode, share button or start position.
        val swiper = swiperController?.swiperView ?: return fragmentView

        swiperView = swiper

        val swiperLayoutParams = LinearLayoutCompat.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        swiper.layoutParams = swiperLayoutParams

        // configureCloseMode runs after the modal flag is read in onCreate, since that flag
        // decides its branch.
        configureCloseMode(configuration)

        // Share button from the default top bar; it may be absent, in which case the field stays
        // null.
        shareArticleButton = topBarContainer?.findViewById<ImageButton>(R.id.m_articles_top_scroll_bar_share_article_button)?.apply {
            setOnClickListener { shareCurrentArticle() }
            setColorFilter(configuration.articleBrowserTintColor.colorForCurrentTheme(context))
        }

        swiperViewContainer.addView(swiperView)

        // Sets the start page after the swiper view is in the container.
        setStartPosition(swiper = swiper)

        // Collected in the view lifecycle scope, so collection stops when the view is destroyed
        // and starts again with the next view.
        insetsViewModel.insets.onEach { insets ->
            // Keep the top bar content clear of the system bars
            topBarContent.setPadding(
                topBarContent.paddingLeft,
                insets.top,
                topBarContent.paddingRight,
                topBarContent.paddingBottom
            )
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        return fragmentView
    }

    /**
     * After a return to the page whose page view was last sent, meaning the same article at the
     * same index, the page view is sent again with BackButton as its source. Pages that showed an
     * overlay never set latestArticleForPageView and are not resent.
     */
    override fun onResume() {
        super.onResume()
        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            val currentArticleAtIndex = currentArticle()
            val index = currentIndex
            if (currentArticleAtIndex != null && index != null &&
                latestArticleForPageView == ArticleWithIndex(currentArticleAtIndex, index)
            ) {
                navigationSource = NavigationSource.BackButton
                analyticsSendOnNavigatedToPage(currentArticleAtIndex)
            }
        }
    }

    /**
     * Closes the analytics listener on every pause; onDestroy closes it again.
     */
    override fun onPause() {
        super.onPause()
        eventListener.onClose()
    }

    /**
     * Removes the paywall listener, disposes purchasing and invalidates the adapter before
     * releasing the adapter and controller. These live from onCreate to onDestroy, longer than the
     * view.
     */
    override fun onDestroy() {
        getPaywall()?.removeStateListener(this)
        eventListener.onClose()
        purchaseManager?.dispose()
        newsPagerAdapter?.invalidate()
        swiperController = null
        newsPagerAdapter = null
        super.onDestroy()
    }

    /**
     * The controller outlives the view, and onCreateView adds the same swiperView to a new
     * container, so it is detached here; Android refuses to add a view that still has a parent.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        disposeBag.clear()
        swiperView?.removeFromParent()
        swiperView = null
        toolbarScrollIndicator = null
        topBarContainer = null
        titleView = null
        shareArticleButton = null
        paywallMeterStripView = null
        overlayContainer = null
    }

    /**
     * Reports the current article's front tab id to the tracker, in a coroutine; it does nothing
     * when tracking is off, no article is current or the article has no tab id.
     */
    private fun updateFrontTabTracker() {
        if (isUpdatingFrontTabTrackerEnabled) {
            lifecycleScope.launch {
                val article = currentArticle()
                if (article != null) {
                    val frontId = fragmentArticles.tabIdForArticle(article)
                    if (frontId != null) {
                        frontTabTracker?.frontTabChangedToTab(frontId)
                    }
                }
            }
        }
    }

    /**
     * Shows either the close button or the back button with a tappable title, depending on the
     * configured close mode and whether the swiper is modal.
     */
    private fun configureCloseMode(displayConfiguration: NewsArticlesDisplayConfiguration) {
        val titleContainer = topBarContainer?.findViewById<LinearLayout>(R.id.m_articles_top_bar_container)
        val closeButton = topBarContainer?.findViewById<Button>(R.id.m_articles_top_scroll_bar_close_button)
        val backButton = topBarContainer?.findViewById<ImageButton>(R.id.m_articles_top_scroll_bar_back_button)
        val title = topBarContainer?.findViewById<TextView>(R.id.m_articles_top_scroll_bar_title)

        // Close mode applies when the configured mode is CLOSE_BUTTON or the swiper is modal; the
        // title gets only left padding because the close button sits beside it.
        if (displayConfiguration.articleCloseMode == ArticleCloseMode.CLOSE_BUTTON || modal) {
            closeButton?.visibility = View.VISIBLE
            closeButton?.setOnClickListener { closeSwiper() }
            closeButton?.text = localeContext.getString(R.string.ui_close_button)
            closeButton?.setTextColor(displayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context))
            title?.setPadding(resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_title_left_padding), 0, 0, 0)
            backButton?.visibility = View.GONE
        } else {
            // Otherwise the back button and the title both close the swiper, and the title
            // container gets equal side padding.
            closeButton?.visibility = View.GONE

            backButton?.apply {
                visibility = View.VISIBLE
                setColorFilter(displayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context))
                setOnClickListener { closeSwiper() }
            }
            title?.apply {
                setTextColor(displayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context))
                setOnClickListener { closeSwiper() }
            }

            val sidePadding = resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_horizontal_padding)
            titleContainer?.setPadding(sidePadding, 0, sidePadding, 0)
        }
    }

    /**
     * currentIndex is set first, because the coroutine below and the share button update both read
     * it.
     */
    override fun onPageDidAppear(pageIndex: Int) {
        currentIndex = pageIndex
        screenTracker.currentScreenChanged("ArticlePageSwipe")
        toolbarScrollIndicator?.setCurrentStep(pageIndex)

        lifecycleScope.launch {
            // A failure or null while loading the article is logged or ignored, and the page gets
            // no title, top bar or paywall update.
            val article = try {
                newsArticleAtIndex(pageIndex)
            } catch (error: Throwable) {
                Log.error("Error fetching article at page $pageIndex: $error")
                return@launch
            } ?: return@launch

            updateTopBarWithSectionFeedArticle(article)
            // Once the paywall view model arrives it is applied. A page with no overlay and no
            // paywall file sends its page view and becomes the resume target; a page with either
            // sends only the overlay event.
            paywallViewModelProvider.viewModel(article).subscribeBy { paywallViewModel ->
                updatePaywall(paywallViewModel, article)
                val hasOverlay = paywallViewModel.meterOverlayFile != null || paywallViewModel.paywallOverlayFile != null
                val hasPaywall = paywallViewModel.paywallFile != null
                if (!hasOverlay && !hasPaywall) {
                    latestArticleForPageView = ArticleWithIndex(article, pageIndex)
                    analyticsSendOnNavigatedToPage(article)
                } else {
                    eventListener.onNavigatedToPageWithOverlay(article)
                }
                // The feed article's analytics data is passed to the previous-screen tracker;
                // failures are only logged.
                getNewsNetworking()?.articleFeedArticle(article)
                    ?.map { data -> data.article }
                    ?.subscribeBy(
                        onError = { error ->
                            Log.warn("Failed to fetch article for $article: $error")
                        },
                        onSuccess = { feedArticle ->
                            getPreviousAnalyticsDataTracker()?.userDidNavigateToScreenWithAnalyticsData(feedArticle.analyticsData)
                        }
                    )
                // navigationSource changes after this page's analytics, so the next page's events
                // name this article as their source.
                navigationSource = NavigationSource.Article(article.title)
                analyticsRequestedAccessForArticle = null
            }.disposeIn(disposeBag)
            // The title is set right away, without waiting for the paywall view model.
            updateTitle(pageIndex, article)
        }

        // The adapter's MRAID wrapper, if there is one at this index, is told the page appeared;
        // onPageDidDisappear does the opposite.
        newsPagerAdapter?.mraidWebViewWrapperAtIndex(pageIndex)?.didAppear()
        updateShareButtonVisibility()
    }

    override fun onPageDidDisappear(pageIndex: Int) {
        newsPagerAdapter?.mraidWebViewWrapperAtIndex(pageIndex)?.didDisappear()
    }

    /**
     * Runs the block on the top bar container, or does nothing when there is no view.
     */
    private fun adjustTopBarContainer(f: View.() -> Unit) {
        topBarContainer?.run { f() }
    }

    /**
     * A rising percent means LEFT_SWIPE and a falling one RIGHT_SWIPE: 0.2 then 0.5 gives
     * LEFT_SWIPE, 0.5 then 0.3 gives RIGHT_SWIPE. A percent of 0 keeps the gesture but resets the
     * baseline.
     */
    override fun onPan(percent: Float, page1: Int, page2: Int) {
        if (percent > 0) {
            navigationGesture = if (previousPercent < percent) Gesture.LEFT_SWIPE else Gesture.RIGHT_SWIPE
        }
        previousPercent = percent

        val remaining = 1f - percent
        // percentRev equals percent; remaining is its complement.
        val percentRev = 1f - remaining

        val firstIsAd: Boolean
        val secondIsAd: Boolean
        // With both pages valid, the entries decide which side is an ad. The second page counts
        // only when page1 is not the last page. With a -1 index, only index arithmetic against the
        // page count decides.
        if (page1 > -1 && page2 > -1) {
            val entries = fragmentArticles.entries
            firstIsAd = entries[page1].isSlotAd
            secondIsAd = page1 != (newsPagerAdapter?.getPageCount() ?: 0) - 1 && entries[page2].isSlotAd
        } else {
            firstIsAd = page1 == -1 && page2 != 0
            secondIsAd = page2 == -1 && page1 != (newsPagerAdapter?.getPageCount() ?: 0) - 1
        }
        val withoutAd = !firstIsAd && !secondIsAd

        // The distance the bars slide when an ad page moves in: the heights of the top bar, the
        // indicator and the meter strip added together.
        val currentLength = (topBarContainer?.height ?: 0) +
                (toolbarScrollIndicator?.height ?: 0) +
                (paywallMeterStripView?.height ?: 0)

        // With a length of 150 and a percent of 0.4, an ad on the first page puts the bar at y=-90
        // (150×0.6) and an ad on the second page at y=-60. If both are ads the second assignment
        // wins; with no ad the bar returns to 0.
        if (firstIsAd) adjustTopBarContainer { y = -(currentLength * remaining) }
        if (secondIsAd) adjustTopBarContainer { y = -(currentLength * percentRev) }
        if (withoutAd) adjustTopBarContainer { y = 0f }

        // The indicator follows the top bar's bottom edge, and the visible meter strip follows the
        // indicator, so the bars move as one stack.
        topBarContainer?.let { container ->
            toolbarScrollIndicator?.y = container.y + container.height
        }

        toolbarScrollIndicator?.let { indicator ->
            if (paywallMeterStripView?.visibility == View.VISIBLE) {
                paywallMeterStripView?.y = indicator.y + indicator.height
            }
        }

        toolbarScrollIndicator?.setScrollIndicatorProgress(percent, page1, page2)
    }

    /**
     * Returns false, leaving the URL to the caller, when the article, its data or a gallery
     * containing the URL is missing. A -1 initial index becomes 0 in openGallery.
     */
    override fun photoGalleryUrlIntercepted(url: String, articlePublisherId: String, articleContentHash: String?): Boolean {
        val articleData = getNewsNetworking()?.fetchArticle(
            articlePublisherId,
            articleContentHash
        ) ?: return false

        val article = articleData.article ?: return false
        val articleId = NewsArticleIdentification(articlePublisherId, articleContentHash)
        val photos = photoGalleryFromUrl(url, article, articleId) ?: return false
        val initialIndex = photos.indexOfFirst { photo ->
            photo.matchesUrl(url, articleId)
        }
        openGallery(photos, initialIndex, article)
        return true
    }

    /**
     * The first gallery that has a photo matching the URL, or null when none matches or the
     * article has no galleries.
     */
    private fun photoGalleryFromUrl(
        url: String,
        article: NewsArticleFeedArticle,
        articleId: NewsArticleIdentification
    ) = article.photoGalleries?.firstOrNull { galleryPhotos ->
        galleryPhotos.any { photo -> photo.matchesUrl(url, articleId) }
    }

    /**
     * The link-click event is recorded right away, and the destination is chosen in a coroutine.
     */
    override fun onLinkClicked(url: String, articlePublisherId: String, articleContentHash: String?) {
        val context = context ?: return
        val rootView = view ?: return
        onLinkClickedFromArticle(url, articlePublisherId, articleContentHash)

        lifecycleScope.launchWithOuterScope {
            // A link to one of the article's gallery photos opens the gallery; any other link goes
            // to the universal link opener, or else to the browser.
            val articleId = NewsArticleIdentification(articlePublisherId, articleContentHash)
            // A failed or missing feed article becomes null through getOrNull, which sends the
            // link to openLinkClicked.
            val feedArticle = getNewsNetworking()?.articleFeedArticle(articleId)?.valueResult()?.getOrNull()?.article
            val gallery = feedArticle?.let { photoGalleryFromUrl(url, it, articleId) }
            if (feedArticle != null && gallery != null) {
                openGallery(gallery, gallery.indexOfFirst { it.matchesUrl(url, articleId) }.coerceAtLeast(0), feedArticle)
            } else {
                openLinkClicked(url, context, rootView, articlePublisherId, articleContentHash)
            }
        }
    }

    /**
     * Needs both the swiper view and the indicator. It reloads the pages, then resets the step
     * count and the current step from the swiper's position.
     */
    override fun dataSetUpdated() {
        val swiper = swiperView ?: return
        val scrollIndicator = toolbarScrollIndicator ?: return

        swiper.reloadData()
        scrollIndicator.setNumSteps(newsPagerAdapter?.getPageCount() ?: 0)
        scrollIndicator.setCurrentStep(swiper.currentPageIndex)
    }

    /**
     * Acts only when the article can be read through the metered paywall. The requested article is
     * stored before access is requested, so the access change callback can match it. The article
     * listener makes newsPaywallDidChangeAccessState fire for this article.
     */
    override fun requestMeteredAccessToArticle(article: NewsArticle) {
        val paywall = getPaywall() ?: return
        paywall.accessStateForArticle(article)?.let { accessStateSingle ->
            accessStateSingle.subscribeBy { accessState ->
                if (accessState is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) {
                    analyticsRequestedAccessForArticle = article
                    paywall.addArticleListener(this, NewsArticleIdentification(article))
                    paywall.requestMeteredAccessToArticle(article)
                    // An article with no known section is reported with an empty section name.
                    val section = articleSectionMap?.sectionForArticle(article.publisherId) ?: ""
                    onArticlePaymeterConsumed(
                        article,
                        navigationSource,
                        navigationGesture,
                        section,
                        paywall.numberOfRemainingFreeArticles,
                        paywall.numberOfUsedFreeArticles,
                        paywall.numberOfFreeArticlesForPeriod,
                        paywall.paymeterConsumedByArticle(article)
                    )
                }
            }.disposeIn(disposeBag)
        }
    }

    /**
     * Draws the top bar once, then redraws it for the current article each time the saved articles
     * list emits, which keeps the Bookmark state current.
     */
    private fun configureTopBar(
        config: TopBarConfig,
        contentView: View,
        socialMediaShareOptions: List<String>,
        bookmarkStates: Map<String, Boolean>,
        customActions: Map<String, () -> Unit>
    ) {
        updateTopBar(config, contentView, socialMediaShareOptions, bookmarkStates, customActions)
        getSavedArticlesService()?.articles?.subscribe {
            updateTopBarWithCurrentArticle()
        }?.disposeIn(disposeBag)
    }

    /**
     * The title mode always comes from originalNavigationSource, and the bar's close action closes
     * the swiper. Each call adds the miniplayer subscription to disposeBag.
     */
    private fun updateTopBar(
        config: TopBarConfig,
        contentView: View,
        socialMediaShareOptions: List<String>,
        bookmarkStates: Map<String, Boolean>,
        customActions: Map<String, () -> Unit>
    ) {
        manageMiniplayer(
            setupTopBarInView(
                contentView,
                config,
                socialMediaShareOptions,
                titleModeFromNavigationSource(
                    originalNavigationSource,
                    config.titleConfig,
                ),
                bookmarkStates,
                customActions
            ) {
                closeSwiper()
            }
        ).disposeIn(disposeBag)
    }

    /**
     * Reloads the current page's article and refreshes the top bar; it returns early before the
     * first page or when the load fails.
     */
    private fun updateTopBarWithCurrentArticle() {
        lifecycleScope.launch {
            val index = currentIndex ?: return@launch
            val currentArticle = try {
                newsArticleAtIndex(index)
            } catch (error: Throwable) {
                Log.error("Error fetching article at page $index: $error")
                return@launch
            } ?: return@launch
            updateTopBarWithSectionFeedArticle(currentArticle)
        }
    }

    /**
     * Loads the feed article and rebuilds the top bar on success; failures are only logged.
     */
    private fun updateTopBarWithSectionFeedArticle(article: NewsArticle) {
        getNewsNetworking()?.articleFeedArticle(article)
            ?.map { data -> data.article }
            ?.subscribeBy(
                onError = { error ->
                    Log.warn("Failed to fetch article for $article: $error")
                },
                onSuccess = { feedArticle ->
                    updateTopBarWithArticle(feedArticle)
                }
            )
    }

    /**
     * Offers Share only when the article has a share URL and sharing is configured, and Bookmark
     * only when the saved-articles service and bookmark config exist. An article with no share URL
     * gets only "Bookmark". The bookmark state is read from the saved set's current value.
     */
    private fun updateTopBarWithArticle(article: NewsArticleFeedArticle) {
        val context = context ?: return
        val config = userProfile.appConfig ?: return
        val topBarConfig = config.topBarConfig ?: return
        val contentView = view ?: return

        val actions: Map<String, () -> Unit> = mapOf(
            "Share" to {
                shareWithArticleFeedArticle(article, context)
            },
            "Bookmark" to {
                getSavedArticlesService()?.toggleArticle(article.publisherId)
            },
        )

        val socialMediaShareOptions = mutableListOf<String>()
        if (article.shareLinkUrl != null && topBarConfig.shareArticleConfig != null) {
            socialMediaShareOptions.add("Share")
        }
        if (getSavedArticlesService() != null && topBarConfig.bookmarkConfig != null) {
            socialMediaShareOptions.add("Bookmark")
        }

        val bookmarkStates = mapOf("Bookmark" to
            (getSavedArticlesService()?.articles?.value?.contains(article.publisherId) ?: false))

        updateTopBar(
            topBarConfig,
            contentView,
            socialMediaShareOptions,
            bookmarkStates,
            actions
        )
    }

    /**
     * Put the view swiper on page of the selected article when presented
     */
    private fun setStartPosition(swiper: SwiperView) {
        arguments?.run {
            // Without a start id, or when the article is not among the entries, the swiper stays
            // on its default page.
            val startId = getString(KEY_SOURCE_ARTICLE_PUBLISHER_ID) ?: return
            val contentHash = getString(KEY_SOURCE_ARTICLE_CONTENT_HASH)
            val startIndex =
                fragmentArticles.articleIndex(NewsArticleIdentification(startId, contentHash)) ?: return
            toolbarScrollIndicator?.setCurrentStep(startIndex)
            // Sets the indicator step and the swiper page to the same index.
            swiper.setCurrentPageIndex(startIndex, false)
        }
    }

    /**
     * Shares the current entry's identification; it does nothing on a slot ad or before the first
     * page.
     */
    private fun shareCurrentArticle() {
        val context = context ?: return

        lifecycleScope.launchWithOuterScope {
            val article = currentArticleId() ?: return@launchWithOuterScope
            share(article, context)
        }
    }

    /**
     * The share button is visible only while the current entry is an article, not an ad.
     */
    private fun updateShareButtonVisibility() {
        lifecycleScope.launchWithOuterScope {
            shareArticleButton?.visibility = if (currentArticleId() != null) View.VISIBLE else View.GONE
        }
    }

    /**
     * Swiping needs default or web view permission, and overscroll must not block it. Default off
     * with web view on and overscroll off means swiping is disabled.
     */
    private fun updateSwiperEnabledFlag() {
        swiperController?.setSwipeEnabled(
            (swiperEnabledByDefault || swiperEnabledByWebViewEvent) && swiperEnabledByWebViewOverscroll
        )
    }

    /**
     * Priority order: the counter, then the forced title, then the section name, then empty. At
     * index 2 of 7 pages the title reads "3 / 7". With a single page the counter is never shown.
     */
    @SuppressLint("SetTextI18n")
    private fun updateTitle(index: Int, article: NewsArticle) {
        val section = articleSectionMap?.sectionForArticle(article.publisherId)
            ?: localeContext.getString(R.string.ui_default_news_section_title)
        val pageCount = newsPagerAdapter?.getPageCount() ?: 0

        if (showArticleCounter && pageCount > 1) {
            titleView?.text = "${index + 1} / $pageCount"
        } else {
            val backTitle = forcedBackTitle
            if (backTitle != null) {
                titleView?.text = backTitle
            } else if (newsArticlesDisplayConfiguration.articleCloseMode == ArticleCloseMode.SECTION_NAME && !modal) {
                titleView?.text = section
            } else {
                titleView?.text = ""
            }
        }
    }

    /**
     * Auto-consumes metered access when the meter config asks for it, then updates the paywall
     * screen, the meter strip and the adapter's pages from the same view model.
     */
    private fun updatePaywall(viewModel: ViewModel, article: NewsArticle) {
        if (getPaywall()?.meter?.meterConfig?.autoConsumeMeteredAccessOnArticleAppear == true) {
            requestMeteredAccessToArticle(article)
        }
        updatePaywallScreen(viewModel.paywallFile, article)
        updateMeterStrip(viewModel.meterStripText, viewModel.meterStripGetAccessText)
        newsPagerAdapter?.modifyViewsIfNeededByPaywall(viewModel)
    }

    /**
     * Opens a paywall screen only when the model names a paywall file and no flow is already open.
     * The access loader uses the given article, while the context uses the article current when
     * the coroutine runs.
     */
    private fun updatePaywallScreen(paywallFile: AssetPackHtmlFile?, article: NewsArticle) {
        val overlayContainer = overlayContainer ?: return
        if (purchaseFlowViewPresenter != null || paywallFile == null) return

        lifecycleScope.launchWithOuterScope {
            val currentArticle = currentArticle() ?: return@launchWithOuterScope

            val viewPresenter = PurchaseFlowViewPresenter(
                newsPaywallHtmlProvider,
                paywallFile,
                overlayContainer,
                getPaywall(),
                paywallIapContext,
                articleAccessSingle(article),
                lifecycleScope,
                PurchaseFlowType.PAYWALL.value
            )

            viewPresenter.listener = this@NewsArticleFragment
            viewPresenter.presentView(ArticleContext(NewsArticleIdentification(currentArticle), navigationSource))
            purchaseFlowViewPresenter = viewPresenter
        }
    }

    /**
     * A null text hides the strip; otherwise it is shown with both texts.
     */
    private fun updateMeterStrip(text: String?, getAccessText: String?) {
        if (text != null) {
            paywallMeterStripView?.visibility = View.VISIBLE
            paywallMeterStripView?.setText(text)
            paywallMeterStripView?.setGetAccessText(getAccessText)
        } else {
            paywallMeterStripView?.visibility = View.GONE
        }
    }

    /** Analytics of navigation to page */
    private fun analyticsSendOnNavigatedToPage(article: NewsArticle) {
        // The section is the article's own section title when not blank, then the section map,
        // then empty; the counters are 0 and the consumed flag false when there is no paywall.
        eventListener.onNavigatedToPage(
            article,
            navigationSource,
            navigationGesture,
            article.sectionTitle.ifNotNullOrBlank() ?: articleSectionMap?.sectionForArticle(article.publisherId) ?: "",
            getPaywall()?.numberOfRemainingFreeArticles ?: 0,
            getPaywall()?.numberOfUsedFreeArticles ?: 0,
            getPaywall()?.numberOfFreeArticlesForPeriod ?: 0,
            getPaywall()?.paymeterConsumedByArticle(article) ?: false
        )
    }

    // Sends the close analytics and pops the topmost fragment
    private fun closeSwiper() {
        // The close analytics and the front tab update run in a coroutine; screen tracking and the
        // pop happen right after it is launched.
        lifecycleScope.launchWithOuterScope {
            val currentArticle = currentArticle() ?: return@launchWithOuterScope

            onArticlesViewClosed(
                currentArticle,
                navigationSource,
                navigationGesture,
                articleSectionMap?.sectionForArticle(currentArticle.publisherId) ?: "",
                getPaywall()?.numberOfRemainingFreeArticles ?: 0,
                getPaywall()?.numberOfUsedFreeArticles ?: 0,
                getPaywall()?.numberOfFreeArticlesForPeriod ?: 0,
                getPaywall()?.paymeterConsumedByArticle(currentArticle) ?: false
            )
            updateFrontTabTracker()
        }
        screenTracker.currentScreenChanged("CloseArticleSwiper")
        getPreviousAnalyticsDataTracker()?.userDidNavigateToScreenWithAnalyticsData(
            getPreviousAnalyticsDataTracker()?.currentSectionFrontAnalyticsData
        )
        // Pops through the last fragment presenter, which closes this swiper.
        Provider.fragmentPresenter.last { presenter -> presenter?.popFragment() }
    }

    /**
     * Any exception, including one from the entry lookup, is logged and gives null. A slot ad has
     * no feed article and also gives null.
     */
    private suspend fun newsArticleAtIndex(index: Int): NewsArticle? {
        return try {
            fragmentArticles.entries[index].articleFeedArticle()?.makeArticle()
        } catch (error: Throwable) {
            Log.warn("Error getting article feed article: $error")
            return null
        }
    }

    /**
     * Articles give their identification and slot ads give null.
     */
    private fun newsArticleIdentificationAtIndex(index: Int): NewsArticleIdentification? {
        return when (val entry = fragmentArticles.entries[index]) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> entry.article
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> null
        }
    }

    /**
     * The access string is computed once, before the sign-in screen opens, and replayed as a
     * Single.
     */
    private fun openSignIn(params: Map<String, String>) {
        val overlayContainer = overlayContainer ?: return

        lifecycleScope.launchWithOuterScope {
            val article = currentArticle() ?: return@launchWithOuterScope

            val paywall = getPaywall()
            val paywallLoader = Single.just(articleAccess(article))
            val viewPresenter = PurchaseFlowViewPresenter(
                newsPaywallHtmlProvider,
                AssetPackHtmlFile.SignInScreen,
                overlayContainer,
                paywall,
                paywallIapContext,
                paywallLoader,
                lifecycleScope,
                PurchaseFlowType.SIGN_IN.value
            )

            viewPresenter.listener = this@NewsArticleFragment
            viewPresenter.presentView(
                ArticleContext(NewsArticleIdentification(article), navigationSource),
                PurchaseFlowViewPresenter.InjectionContextDefault(params)
            )
            purchaseFlowViewPresenter = viewPresenter
        }
    }

    /**
     * Same pattern as the subscribe flow but with the Register screen; it needs a current index
     * and an overlay container.
     */
    private fun showRegister(params: Map<String, String>) {
        val overlayContainer = overlayContainer ?: return
        val currentIndex = currentIndex ?: return
        lifecycleScope.launchWithOuterScope {
            val article = currentArticle() ?: return@launchWithOuterScope

            val link = articleAccess(currentIndex)
            val paywallLoader = Singles.fromClosure<String> { resultHandler, _ ->
                resultHandler(link)
            }
            val viewPresenter = PurchaseFlowViewPresenter(
                newsPaywallHtmlProvider,
                AssetPackHtmlFile.Register,
                overlayContainer,
                getPaywall(),
                paywallIapContext,
                paywallLoader,
                lifecycleScope,
                PurchaseFlowType.REGISTER.value
            )

            viewPresenter.listener = this@NewsArticleFragment

            viewPresenter.presentView(
                ArticleContext(NewsArticleIdentification(article), navigationSource),
                PurchaseFlowViewPresenter.InjectionContextDefault(params)
            )
            purchaseFlowViewPresenter = viewPresenter
        }
    }

    /**
     * Offline, or when no network provider exists, only photos with a local file are offered. With
     * 5 photos of which 2 have a localName, offline opens 2. Nothing opens when no photo qualifies
     * or the article is not in this swiper.
     */
    private fun openGallery(photos: List<NewsPhoto>, initialIndex: Int, article: NewsArticleFeedArticle) {
        val isOfflineMode = networkStateProvider?.run { !isInternetConnectionAvailable() } ?: true
        val items = if (isOfflineMode) photos.filter { it.localName != null } else photos
        if (items.isEmpty()) return

        if (fragmentArticles.articleIndex { it.publisherId == article.publisherId } == null) return

        val section = articleSectionMap?.sectionForArticle(article.publisherId) ?: ""
        val fragment = PhotoGalleryFragment.newInstance(
            ArrayList(items),
            initialIndex.coerceAtLeast(0),
            article,
            section,
            "article"
        )
        Provider.fragmentPresenter.last { presenter ->
            presenter?.presentFragmentAsOverlay(fragment, "photo_gallery")
        }
    }

    /**
     * Null before the first page or on a slot ad; no article needs to be loaded.
     */
    private fun currentArticleId() = currentIndex?.let { index ->
        newsArticleIdentificationAtIndex(index)
    }

    /**
     * Falls back to "unknown" when there is no paywall or no access state for the article.
     */
    private fun articleAccessSingle(article: NewsArticle): Single<String> {
        val paywall = getPaywall() ?: return Single.just("unknown")
        return paywall.accessHtmlContextStateForArticle(article) ?: Single.just("unknown")
    }

    /**
     * An unknown product id ends the call. The error listener is set before purchasing, so errors
     * reach the view that started it.
     */
    private fun startPurchase(productIdentifier: String, listener: PaywallIapContext.PurchaseErrorListener?) {
        val product = paywallIapContext.productForIdentifier(productIdentifier) ?: return
        paywallIapContext.purchaseErrorListener = listener
        purchaseManager?.purchaseWithSubscriptionUpgradeCheck(product)
    }

    /**
     * "unknown" when the article cannot be loaded, there is no paywall, or the access state fails.
     */
    private suspend fun articleAccess(articleIndex: Int): String {
        return newsArticleAtIndex(articleIndex)?.let { article ->
            getPaywall()?.run {
                accessHtmlContextStateForArticle(article)?.valueResult()?.getOrNull()
            }
        } ?: "unknown"
    }

    private suspend fun articleAccess(article: NewsArticle) =
        getPaywall()?.accessHtmlContextStateForArticle(article)?.valueResult()?.getOrNull() ?: "unknown"

    internal suspend fun currentArticle() =
        currentIndex?.let { index ->
            newsArticleAtIndex(index)
        }

    /**
     * Every get* method reads from the providers on each call, so it returns null whenever the
     * async providers are not available.
     */
    private fun getPaywall() = Provider.async?.paywall

    private fun getAnalyticsContextProvider() = Provider.async?.analyticsContextProvider

    private fun getPreviousAnalyticsDataTracker() = Provider.async?.previousScreenAnalyticsDataTracker

    private fun getNewsNetworking() = Provider.async?.newsNetworking

    private fun getNewsFeedProviderFactory() = Provider.async?.newsFeedProviderFactory

    private fun getNewsCronetEngine() = Provider.sharedCronetEngine.get()

    private fun getPurchaseManagerFactory() = Provider.async?.purchaseManagerFactory

    private fun getSavedArticlesService() = Provider.async?.savedArticlesService

    private fun getAssetPack() = Provider.static.assetPackProvider.assetPack

    /**
     * Builds a section-to-publisher-ids map from the already loaded feed of the tab named like the
     * current section. Articles without a section fall under the tab name: "Sport" id 1 and
     * untitled id 2 in tab "News" give {Sport:{1}, News:{2}}.
     */
    private fun createArticleSectionMapForAnalytics(
        appConfig: AppConfig?,
        currentSectionTitle: String?
    ): ArticleSectionMap {
        val appConfigProp = appConfig ?: return ArticleSectionMap.empty()
        val tabs = appConfigProp.tabConfigurations ?: return ArticleSectionMap.empty()
        val factory = getNewsFeedProviderFactory() ?: return ArticleSectionMap.empty()

        val hRef = mutableMapOf<String, Set<String>>()

        for (tab in tabs) {
            if (tab.name == currentSectionTitle) {
                val newsFeedConfig = tab.newsFeedConfig
                if (newsFeedConfig != null) {
                    // A tab with no feed URL is skipped.
                    val feedUrl = newsFeedConfig.url ?: continue
                    val mergeConfig = tab.newsFeedConfig.mergeConfig
                    val refreshOnStoreKey = tab.newsFeedConfig?.triggerRefreshOnStoreKeys ?: emptySet()
                    val provider = factory.getNewsFeedProvider(
                        feedUrl,
                        mergeConfig,
                        refreshOnStoreKey
                    )
                    // A feed that is not loaded yet adds nothing, leaving the map empty for that
                    // tab.
                    provider.feed?.articles?.forEach { article ->
                        val section = article.sectionTitle ?: tab.name
                        hRef[section] = hRef[section].orEmpty() + setOf(article.publisherId)
                    }
                }
            }
        }
        return ArticleSectionMap(hRef)
    }

    class DynamicFeedContent(
        val feedUrl: String,
        val feedProvider: NewsFeedProviderImpl
    )

    /**
     * Bundle keys for the fragment's arguments, read mostly in onCreate and in setStartPosition.
     */
    companion object {
        const val KEY_NEWS_DISPLAY_CONFIGURATION = "news_display_configuration"
        const val KEY_UNIVERSAL_LINK_PARSER_JS = "articles_link_id_extractor_js"
        const val KEY_CONTENT = "content"
        const val KEY_NAVIGATION_SOURCE = "navigation_source"
        const val KEY_SOURCE_FEED_URL = "source_feed_url"
        const val KEY_SOURCE_ARTICLE_PUBLISHER_ID = "source_article_publisher_id"
        const val KEY_SOURCE_ARTICLE_CONTENT_HASH = "source_article_content_hash"
        const val KEY_SOURCE_ARTICLE_FEED_INDEX = "source_article_feed_index"
        const val KEY_SHOULD_DISABLE_SWIPER = "should_disable_swiper"
        const val KEY_FORCED_BACK_TITLE = "forced_back_title"
        const val KEY_MODAL = "modal"
        const val KEY_GROUP_ID = "group_id"
        const val KEY_UPDATE_FRONT_TAB = "update_front_tab"
    }
}
