/*
 * Shows a paywall or meter overlay as a full-size transparent WebView stacked inside an article's
 * container, loads its HTML from an asset pack and passes the page's callbacks on to a Listener.
 * adjustViewsForPaywall is the entry point: depending on the view model's state it either removes
 * the overlay or reuses or creates one through setOverlayWithFile. That method reads the HTML file
 * on the file-system executor and loads it on the UI executor. Once the page reports it has
 * loaded, updateHtmlContext pushes the free-story count, the products and the access information
 * into it, and onPurchaseError pushes them again with the failing product marked. The viewModels
 * map ties each wrapper to the view model and article it was last set up for; event forwarding,
 * permission requests and error updates all read it.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color.TRANSPARENT
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.PaywallInfoProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.PaywallHtmlContext
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.Single
import java.util.concurrent.Executor

class PaywallMeterOverlay(
    private val context: Context,
    private val globalKeyValueStore: KeyValueStore,
    private val paywallInfoProvider: PaywallInfoProvider,
    private val listener: Listener,
    private val iapContext: PaywallIapContext,
    private val accessInformation: Single<String>
) : PaywallJavascriptInterface.Listener, PaywallIapContext.PurchaseErrorListener {

    /**
     * Each wrapper maps to the view model and article it was last configured with. Only non-null
     * pairs are ever stored, and removeOverlay drops the entry when the view is removed.
     */
    private val viewModels = mutableMapOf<MraidWebViewWrapper, Pair<ViewModel, NewsArticleFeedArticle>?>()
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    private val nativeRequestQueue: IUrlDownloadQueue = Provider.static.nativeRequestQueue
    private val assetPackHtmlProvider: AssetPackHtmlProvider = Provider.static.assetPackHtmlProvider
    private val newsArticleHttpUrlFactory: NewsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory
    private var fsExecutor: Executor = ExecutorPool.fsExecutor
    private var uiExecutor: Executor = ExecutorPool.uiExecutor

    /**
     * Receives the user actions raised by the overlay page. A sign-in requested through
     * onOpenSignIn arrives with an empty parameter map.
     */
    interface Listener {

        fun onPaywallOverlayStartPurchase(productId: String?)
        fun onPaywallMeterSubscribe(params: Map<String, String>)
        fun onPaywallMeterRegister(params: Map<String, String>)
        fun onPaywallMeterSignIn(params: Map<String, String>)
    }

    /**
     * The WebView fills the container and has a transparent background, so the article underneath
     * stays visible. Its tag holds the wrapper, which is what lets existingOverlay find it again
     * later.
     */
    private fun addPaywallWebView(container: ViewGroup): MraidWebViewWrapper {
        return MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue).also {
            it.webView.apply {
                layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                setBackgroundColor(TRANSPARENT)
                tag = it
                id = R.id.m_paywall_overlay_web_view
            }.also(container::addView)
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private fun configureWrapperForArticle(viewModel: ViewModel, mraidWebViewWrapper: MraidWebViewWrapper) {
        with(mraidWebViewWrapper.webView) {
            // The bridge reports purchases and sign-ins back to this class, so the page's script
            // can reach onStartPurchase and the other Listener overrides below. This runs each
            // time the wrapper is rebound, together with a fresh wrapper listener.
            addJavascriptInterface(PaywallJavascriptInterface(this@PaywallMeterOverlay), "RichieAndroidPaywallJSI")
        }

        mraidWebViewWrapper.listener = object : MraidWebViewWrapper.Listener {
            override fun onSetConsent(consentJson: String) {
                // Ignore
            }

            override fun onOpenSignIn() {
                listener.onPaywallMeterSignIn(mapOf())
            }

            override fun onSetSwipingEnabled(enabled: Boolean) {
                // Ignore
            }

            /**
             * @return true if handled, false if was default behavior
             */
            override fun contentInterceptedByClient(url: String): Boolean {
                // The intercepted URL is parsed into a callback. Every URL counts as handled
                // because the method always returns true, including unrecognised ones that fall to
                // the else branch.
                val callback = PurchaseFlowWebViewCallbacks.onCallback(url)
                when (callback) {
                    is PurchaseFlowWebViewCallbacks.Callback.AskPermission -> {
                        // Asks the paywall provider for metered access to the article currently
                        // bound to this wrapper.
                        handlePaywallPermissionClick(mraidWebViewWrapper)
                    }

                    is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                        listener.onPaywallMeterSignIn(callback.params)
                    }

                    is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                        listener.onPaywallMeterSubscribe(callback.params)
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                        listener.onPaywallMeterRegister(callback.params)
                    }
                    else -> {}
                }
                return true
            }

            /**
             * @return whether the URL in the WebView should be overridden or not
             */
            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
                // Do Nothing
                return false
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
                // Ignore
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // The shared URL interceptor decides the response, and its result is returned
                // unchanged.
                return Provider.static.urlInterceptor.interceptRequest(request)
            }

            override fun onEventReceived(type: String?, params: String?) {
                // The article is looked up when the event arrives, so events go to whichever
                // article the wrapper is bound to now. They are dropped once the wrapper has been
                // removed from the map.
                viewModels[mraidWebViewWrapper]?.second?.let { article ->
                    webViewHttpEventProcessor.processEvent(type, params, article.publisherId, null)
                }
            }

            override fun onClose() {
                // Ignore
            }

            override fun onShowCustomView(
                fullscreen: WebView,
                view: View,
                callback: WebChromeClient.CustomViewCallback
            ) {
                // no-op
            }

            override fun onHideCustomView(fullscreen: WebView) {
                // no-op
            }

            override fun onLinkClicked(params: String?) {
                // no-op
            }

            override fun onShowFileChooser(
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                // no-op
                return false
            }

            override fun onWebViewLoaded(success: Boolean) {
                // Runs whether or not loading succeeded. If the purchase provider is not yet
                // available, the page gets an empty product list.
                updateHtmlContext(viewModel, mraidWebViewWrapper, purchaseInfoProvider?.allProducts ?: listOf())
            }

            override fun onConsoleMessage(msg: String?) {
                // no-op
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // no-op
            }

            override fun onWebViewLoadFailed(errorCode: Int, description: String?, url: String?) {
                // no-op
            }
        }
    }

    /**
     * Returns the first child whose tag is a wrapper. Because setOverlayWithFile reuses this
     * result, a container holds at most one overlay created here.
     */
    private fun existingOverlay(container: ViewGroup): MraidWebViewWrapper? {
        (0 until container.childCount).forEach { index ->
            val candidate = container.getChildAt(index).tag
            if (candidate is MraidWebViewWrapper) {
                return candidate
            }
        }
        return null
    }

    /**
     * These are read through Provider.async on every access and are null while that is
     * unavailable.
     */
    private val loginStateProvider: LoginStateProvider?
        get() = Provider.async?.loginStateProvider
    private val purchaseInfoProvider: PurchaseInfoProvider?
        get() = Provider.async?.purchaseInfoProvider

    private fun handlePaywallPermissionClick(wrapper: MraidWebViewWrapper) {
        // Does nothing if the wrapper is not bound to an article.
        val viewModel = viewModels[wrapper] ?: return
        paywallInfoProvider.requestMeteredAccessToArticle(viewModel.second.makeArticle())
    }

    /**
     * Removes the view, forgets its binding and disposes of the wrapper. Does nothing when the
     * container has no overlay.
     */
    private fun removeOverlay(container: ViewGroup) {
        existingOverlay(container)?.let {
            container.removeView(it.webView)
            viewModels.remove(it)
            it.dispose()
        }
    }

    private fun setOverlayWithFile(
        file: AssetPackHtmlFile?,
        article: NewsArticleFeedArticle,
        viewModel: ViewModel,
        container: ViewGroup
    ) {
        // Without a file nothing is loaded, and any overlay that is already shown stays as it is.
        if (file == null) {
            return
        }
        val wrapper = existingOverlay(container) ?: addPaywallWebView(container)
        // The page is reloaded only when the view model or the article's uuid differs from the
        // last binding. Calling again with the same pair keeps the loaded page and its state.
        val isAlreadyConfiguredForArticleAndViewModel =
            viewModels[wrapper]?.first == viewModel && viewModels[wrapper]?.second?.uuid() == article.uuid()
        if (!isAlreadyConfiguredForArticleAndViewModel) {
            viewModels[wrapper] = Pair(viewModel, article)
            configureWrapperForArticle(viewModel, wrapper)

            // The publisher's article-asset URL becomes the base URL, so relative references in
            // the HTML resolve against it.
            val url = newsArticleHttpUrlFactory.articleAssets(article.publisherId, null)
            fsExecutor.execute {
                // Disk work happens on the file-system executor. If the provider returns no local
                // file, nothing is loaded.
                val localFile = assetPackHtmlProvider.file(file) ?: return@execute
                // A file that cannot be read loads as an empty page.
                val html = Helpers.loadStringFromDisk(localFile) ?: ""
                // The WebView is touched only on the UI executor.
                uiExecutor.execute {
                    wrapper.webView.loadDataWithBaseURL(
                        url,
                        html,
                        "text/html; charset=UTF-8",
                        "UTF-8",
                        ""
                    )
                }
            }
        }
    }

    private fun updateHtmlContext(
        viewModel: ViewModel,
        wrapper: MraidWebViewWrapper,
        allProducts: Collection<SimpleIapProduct>
    ) {
        // Each call subscribes to accessInformation again. The context is pushed only when the
        // Single succeeds, using the free-story count from the given view model.
        accessInformation.subscribeBy(onSuccess = { basicAccessInformation ->
            PaywallHtmlContext.updateContext(
                wrapper,
                viewModel.freeStoriesLeft,
                allProducts,
                basicAccessInformation,
                loginStateProvider,
                false,
                iapContext
            )
        })
    }

    fun adjustViewsForPaywall(
        viewModel: ViewModel,
        containerView: ViewGroup,
        article: NewsArticleFeedArticle
    ) {
        // PAYWALL, METER_STRIP and NONE remove any overlay. The two overlay states load their own
        // file into a reused or new WebView.
        when (viewModel.state) {
            ViewModel.State.PAYWALL -> {
                removeOverlay(containerView)
            }
            ViewModel.State.PAYWALL_OVERLAY -> {
                setOverlayWithFile(viewModel.paywallOverlayFile, article, viewModel, containerView)
            }
            ViewModel.State.METER_OVERLAY -> {
                setOverlayWithFile(viewModel.meterOverlayFile, article, viewModel, containerView)
            }
            ViewModel.State.METER_STRIP -> {
                removeOverlay(containerView)
            }
            ViewModel.State.NONE -> {
                removeOverlay(containerView)
            }
        }
    }

    /**
     * Every bound wrapper gets its context pushed again. The failing product is replaced by a copy
     * marked PURCHASE_ERROR; for example, with products A and B and an error on B, the page
     * receives A unchanged and B marked.
     */
    override fun onPurchaseError(productIdentifier: String) {
        viewModels.forEach { (mapKey, mapValue) ->
            if (mapValue == null) {
                return@forEach
            }
            updateHtmlContext(
                mapValue.first,
                mapKey,
                purchaseInfoProvider?.allProducts?.map {
                    if (it.id == productIdentifier) {
                        it.copy(state = SimpleIapProduct.State.PURCHASE_ERROR)
                    } else {
                        it
                    }
                } ?: listOf()
            )
        }
    }

    /**
     * Purchases started from the page are passed on with their product id.
     */
    override fun onStartPurchase(productIdentifier: String) {
        listener.onPaywallOverlayStartPurchase(productIdentifier)
    }

    /**
     * The sign-in details reported by the page are not used here.
     */
    override fun onSignIn(email: String, userToken: String) {
        // Ignore
    }

    /**
     * Restore requests from the page are not acted on here.
     */
    override fun onRestorePurchases() {
        // Ignore
    }
}
