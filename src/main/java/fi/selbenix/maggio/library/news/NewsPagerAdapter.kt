/*
 * Supplies the pages of a Swiper: article entries become web views that load an article URL, and
 * slot-ad entries become ad views. Article web views come from a pool; pages the Swiper removes
 * are blanked and reused for later pages. The ads come from flights taken from the AdManager for a
 * window of pages from the current one onward. A slot whose slot has no flight is dropped from the
 * entry list. Page changes come from a flow passed to followCurrentPage, and each one notifies the
 * ad view and refreshes that window.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.annotation.UiThread
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.webview.HorizontalScrollObserver
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import io.reactivex.Single
import fi.selbenix.swiper.Swiper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class NewsPagerAdapter(
    private val context: Context,
    internal val webViewListener: WebViewListener,
    private val dataSetListener: DataSetListener,
    private val iapContext: PaywallIapContext,
    private val fragmentArticles: NewsArticleFragmentArticles,
    private val adManager: AdManager,
    allowWebViewUserZoom: Boolean,
    ignoreSystemTextSize: Boolean,
    accessInformation: Single<String>,
    paywallInfoProvider: PaywallInfoProvider? = null,
    paywallMeterOverlayListener: PaywallMeterOverlay.Listener? = null,
    private val scope: CoroutineScope,
) : Swiper.DataSource {
    private val articleWebViewFactory: ArticleWebViewFactory = ArticleWebViewFactory(
        context,
        allowWebViewUserZoom,
        ignoreSystemTextSize,
    )

    /**
     * Holders whose container is currently handed out as a page. The posted loads and the paywall
     * adjustments only act on holders in this set.
     */
    private val webViewHolders: MutableSet<WebViewHolder> = mutableSetOf()
    /**
     * Pool of holders taken off removed pages, reused oldest first by createWebView.
     */
    private val recycledWebViewHolders: MutableList<WebViewHolder> = mutableListOf()

    private val globalKeyValueStore: KeyValueStore = EditionsReader.getGlobalKeyValueStore(context)

    internal val httpEventProcessor: WebViewHttpEventProcessor = WebViewHttpEventProcessor()

    private var currentPageCollectorJob: Job? = null

    private val newsArticleHttpUrlFactory: NewsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory

    private var dataSourceListener: Swiper.DataSource.Listener? = null

    private var currentPageIndex: Int? = null

    /**
     * Ad flights keyed by page index, filled by updateAds and read when a slot-ad page is built.
     */
    @SuppressLint("UseSparseArrays")
    private val adFlights: MutableMap<Int, SlotAdFlight> = mutableMapOf()

    /**
     * Ad views keyed by the page index they were built for, so page changes can send them appear
     * and disappear events.
     */
    @SuppressLint("UseSparseArrays")
    private val adViews: MutableMap<Int, AdView> = mutableMapOf()

    @UiThread
    private fun createWebView(publisherIdAndMeterboxView: String): WebViewHolder {
        val isRecycled = recycledWebViewHolders.isNotEmpty()
        val holder = if (isRecycled) {
            recycledWebViewHolders.removeAt(0).apply {
                publisherId = publisherIdAndMeterboxView
            }
        } else {
            articleWebViewFactory.createWebViewWrapper(publisherIdAndMeterboxView)
        }

        holder.containerView.setBackgroundColor(Color.WHITE)

        holder.webView.isGone = true

        // The collector launched here stays tied to the holder for the life of the scope, so only
        // fresh holders get one; a reused holder would otherwise forward each scroll change twice.
        if (!isRecycled && holder.webView is HorizontalScrollObserver) {
            (holder.webView as HorizontalScrollObserver).allowHorizontalScroll.onEach {
                webViewListener.onAllowHorizontalScroll(it)
            }.launchIn(scope)
        }
        return holder
    }

    private fun getHolderForView(view: View): WebViewHolder? {
        return webViewHolders.firstOrNull { holder -> view === holder.containerView }
    }

    /**
     * Read again on each access, so it is null whenever Provider.async is not available and login
     * listeners are then skipped.
     */
    private val loginStateProvider: LoginStateProvider?
        get() = Provider.async?.loginStateProvider

    /**
     * Built only when both a paywall info provider and an overlay listener are given; otherwise
     * every paywall adjustment is a no-op.
     */
    private val paywallMeterOverlay: PaywallMeterOverlay? =
        if (paywallInfoProvider == null || paywallMeterOverlayListener == null) {
            null
        } else {
            PaywallMeterOverlay(
                context,
                globalKeyValueStore,
                paywallInfoProvider,
                paywallMeterOverlayListener,
                iapContext,
                accessInformation,
            )
        }

    fun getPaywallMeterOverlay(): PaywallMeterOverlay? {
        return paywallMeterOverlay
    }

    @UiThread
    internal fun loadArticleAfterDelay(holder: WebViewHolder, articleIdentification: NewsArticleIdentification) {
        val delay = 0L

        AndroidVersionUtils.mainLooperHandler().postDelayed(delay) {
            if (webViewHolders.contains(holder)) {
                // The URL is kept as the holder's base URL as well as loaded, so the holder
                // records which article page it shows.
                val url = newsArticleHttpUrlFactory.articleUrl(
                    articleIdentification.publisherId,
                    articleIdentification.contentHash,
                )
                holder.baseUrl = url
                holder.webView.loadUrl(url)
            }
        }
    }

    @UiThread
    internal fun loadLinkAfterDelay(holder: WebViewHolder, url: String?) {
        val delay = 0L

        AndroidVersionUtils.mainLooperHandler().postDelayed({
            if (webViewHolders.contains(holder) && url != null) {
                holder.webView.loadUrl(url)
            }
        }, delay)
    }

    private fun updateAdsAfterShowingPageAtIndex(pageIndex: Int) {
        currentPageIndex = pageIndex
        updateAds()
    }

    /**
     * Cancels any earlier collection so only the latest flow drives page changes. Each emitted
     * index tells that page's ad view it appeared, if it has one, and then refreshes the ad window
     * from that page.
     */
    fun followCurrentPage(flow: SharedFlow<Int>) {
        fun handlePage(pageIndex: Int) {
            adViews[pageIndex]?.didAppear()
            updateAdsAfterShowingPageAtIndex(pageIndex)
        }

        currentPageCollectorJob?.cancel()
        currentPageCollectorJob = scope.launch {
            flow.collect { pageIndex -> handlePage(pageIndex) }
        }
    }

    @UiThread
    override fun getContentForPage(pageIndex: Int, context: Context): View {
        if (pageIndex >= getPageCount()) {
            Log.error("No article for this position.")
            return View(this.context)
        }

        fragmentArticles.didShowEntryAt(pageIndex)

        return when (val entry = fragmentArticles.entries[pageIndex]) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> {
                val publisherIdAndMeterboxView = entry.article.publisherId
                val holder = createWebView(publisherIdAndMeterboxView)
                configureArticleMraidWebViewWrapper(
                    holder,
                    entry.article.publisherId,
                    entry.article.contentHash,
                    false,
                    webViewListener,
                    httpEventProcessor,
                )
                // The feed article is resolved in the background, and a failure leaves it null,
                // which makes the paywall adjustment skip this holder. The URL load is queued only
                // after that attempt finishes.
                scope.launch {
                    holder.article = runCatching { entry.articleFeedArticle() }.getOrNull()
                    loadArticleAfterDelay(holder, entry.article)
                }

                loginStateProvider?.addLoginStateListener(holder)

                // The holder must be registered before the queued load runs, because the load is
                // skipped for holders that are not in this set.
                webViewHolders.add(holder)

                return holder.containerView
            }
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> {
                // A slot ad only gets a real view if updateAds already stored a flight for this
                // index. Otherwise the page stays plain white.
                val flight = adFlights.get(pageIndex)

                if (flight != null) {
                    val view = AdView(context).apply {
                        setBackgroundColor(Color.BLACK)
                        configure(flight = flight, onInteractionHandler = null)
                    }
                    // Replacing an ad view built earlier for the same index disposes the old one.
                    adViews.put(pageIndex, view)?.dispose()
                    view
                } else {
                    Log.warn("No flight found for slot ad at $pageIndex")
                    View(context).apply {
                        setBackgroundColor(Color.WHITE)
                    }
                }
            }
        }
    }

    @UiThread
    override fun getPageCount(): Int {
        return fragmentArticles.entries.size
    }

    /**
     * Detaches every active holder from login updates and forgets it, so pending queued loads no
     * longer fire, and it disposes all ad views. The pool and the stored ad flights are kept.
     */
    fun invalidate() {
        webViewHolders.forEach { holder ->
            loginStateProvider?.removeLoginStateListener(holder)
        }
        webViewHolders.clear()
        adViews.forEach { holder -> holder.value.dispose() }
        adViews.clear()
    }

    /**
     * Adjusts the paywall views of every article currently held by a web view.
     */
    fun modifyViewsIfNeededByPaywall(viewModel: ViewModel) {
        paywallMeterOverlay?.let { overlay ->
            webViewHolders.forEach { holder ->
                val article = holder.article
                if (article != null) {
                    overlay.adjustViewsForPaywall(viewModel, holder.containerView, article)
                }
            }
        }
    }

    @UiThread
    fun mraidWebViewWrapperAtIndex(pageIndex: Int): MraidWebViewWrapper? {
        val entries = fragmentArticles.entries

        if (entries.isEmpty()) {
            return null
        }

        if (pageIndex !in entries.indices) {
            return null
        }

        return if (entries[pageIndex] is NewsArticleFragmentArticles.SwiperEntry.Article) {
            val publisherId = (entries[pageIndex] as NewsArticleFragmentArticles.SwiperEntry.Article).article.publisherId

            webViewHolders.firstOrNull { holder -> holder.publisherId == publisherId }?.mraidWebViewWrapper
        } else {
            null
        }
    }

    @UiThread
    override fun onDidRemovePage(view: View, position: Int) {
        // Only article web view containers carry this tag
        if (view.tag == 1305937590) {
            // Reset before pooling: stop loading, show a blank page and clear initialUrlLoaded, so
            // the next article starts from a clean state. The holder also stops listening for
            // login changes.
            getHolderForView(view)?.let { removedHolder ->
                webViewHolders.remove(removedHolder)
                removedHolder.progressBar.isInvisible = true
                removedHolder.webView.stopLoading()
                removedHolder.webView.loadUrl("about:blank")
                removedHolder.initialUrlLoaded = false
                recycledWebViewHolders.add(removedHolder)

                loginStateProvider?.removeLoginStateListener(removedHolder)
            }
        }

        // Runs for any removed page, using the position as the ad view key.
        adViews[position]?.didDisappear()
    }

    @UiThread
    override fun setListener(listener: Swiper.DataSource.Listener?) {
        dataSourceListener = listener
    }

    /**
     * Does nothing until a current page is known. It walks the entries in the window from the
     * current page up to MAX_READY_TIME_FOR_ADS pages after it, inclusive, and takes a flight for
     * each slot ad that has none. When the ad manager has no flight, the entry is removed and
     * later flights move down one index. The offset lowers the index of later entries by the
     * number of removals.
     */
    fun updateAds() {
        val currentPageIndex = currentPageIndex
        if (currentPageIndex != null) {
            var entryIndexOffset = 0
            fragmentArticles.entries.forEachIndexed { index, entry ->
                val entryIndex = index - entryIndexOffset
                if (entryIndex >= currentPageIndex && entryIndex <= currentPageIndex + MAX_READY_TIME_FOR_ADS) {
                    when (entry) {
                        is NewsArticleFragmentArticles.SwiperEntry.Article -> Unit
                        is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> {
                            val flight = adFlights.get(entryIndex)
                            if (flight == null) {
                                val nextFlight = adManager.nextFlightForSlot(entry.slotName)
                                if (nextFlight != null) {
                                    adFlights.put(entryIndex, nextFlight)
                                } else {
                                    entryIndexOffset++
                                    fragmentArticles.removeEntry(entryIndex)
                                    shiftAdFlightsAfter(entryIndex)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves flights above the removed index down by one. For example, removing 4 turns keys {2, 6,
     * 9} into {2, 5, 8}. The affected entries are copied first, so moving one key down never
     * overwrites a flight that has not moved yet.
     */
    private fun shiftAdFlightsAfter(removedIndex: Int) {
        val later = adFlights.filterKeys { it > removedIndex }
        later.keys.forEach { adFlights.remove(it) }
        later.forEach { (index, flight) -> adFlights[index - 1] = flight }
    }

    /**
     * Callbacks the article web views use to reach the hosting screen: scrolling, full-screen
     * custom views, sign-in, links and photo galleries.
     */
    interface WebViewListener {
        fun onAllowHorizontalScroll(allow: Boolean)
        fun onHideCustomView(view: WebView)
        fun onOpenSignIn()
        fun onLinkClicked(url: String, publisherId: String, contentHash: String?)
        fun onSetSwipingEnabled(enabled: Boolean)
        fun onShowCustomView(view: WebView, customView: View, callback: WebChromeClient.CustomViewCallback)
        fun photoGalleryUrlIntercepted(urlString: String, publisherId: String, contentHash: String?): Boolean
    }

    fun interface DataSetListener {
        fun dataSetUpdated()
    }

    companion object {
        /**
         * The window covers the current page and the ten pages after it, so eleven indices in all.
         */
        private const val MAX_READY_TIME_FOR_ADS = 10
    }
}
