/*
 * Shows paywall, sign-in and register HTML pages from an asset pack in a web view added to a
 * container view, and turns page actions into Listener calls, navigation, login or universal-link
 * opening. presentView subscribes to entitlement and credential changes, then builds the web view
 * through webView(), which reads the HTML file on the file-system executor and loads it on the UI
 * executor. When a page finishes loading in state UNKNOWN, updateHtmlContext pushes injection
 * JavaScript plus paywall data (products, remaining free articles, access information, login
 * state) into it. The state field is changed by the JavaScript-interface callbacks and by
 * entitlement updates, and decides whether a page load pushes context again. dispose releases the
 * wrapper, the Rx subscriptions, the credentials job and any pending RequestCompletable; while
 * mraidWebViewWrapper is null, the load and update methods have no page to act on.
 */
package fi.selbenix.maggio.library.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.core.view.ViewCompat

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.editions.Edition
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2Credentials
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.news.InjectionContextProvider
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.generateMraidInjectionContext
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

import java.util.UUID
import java.util.concurrent.Executor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Implements both callback interfaces so that the page's JavaScript bridge and iapContext can call
 * back into it; a null paywall makes the remaining-article count 0, and a null iapContext means no
 * product-update or purchase-error callbacks reach this presenter.
 */
class PurchaseFlowViewPresenter(
    private val htmlProvider: AssetPackHtmlProvider,
    private val initialHtmlFile: AssetPackHtmlFile,
    private val containerView: ViewGroup,
    internal val paywall: NewsPaywall?,
    internal val iapContext: PaywallIapContext?,
    internal val accessInformation: Single<String>,
    private val scope: CoroutineScope,
    val initialContext: String = "",
    private val configuration: Configuration = Configuration(),
    private val mediaUploadHelper: WebViewMediaUploadHelper? = null,
) : PaywallJavascriptInterface.Listener, PaywallIapContext.PurchaseErrorListener {
    /**
     * handleActionsAsUniversalLinks takes effect only while a universal link opener is available
     * (see handleActionsAsUniversalLinks()); isNestedScrollView is passed straight to the
     * MraidWebViewWrapper constructor.
     */
    data class Configuration(
        val handleActionsAsUniversalLinks: Boolean = false,
        val isNestedScrollView: Boolean = false,
        /** Lets Chrome's remote debugging inspect the page (asset pages shown as screens). */
        val isWebDebuggingAllowed: Boolean = false,
        /** False shows the page at once instead of sliding it in. */
        val shouldAnimateOpeningPresentation: Boolean = true,
    )

    /**
     * Receives page actions: onCloseButtonClicked is raised by the wrapper's onClose and by a
     * ReturnToFrontPage callback, and onCloseViewRequest by a CloseView callback.
     */
    interface Listener {
        fun onCloseButtonClicked()
        fun onCloseViewRequest()
        fun onResetMeterClicked()
        fun onStartPurchase(productIdentifier: String)
        fun onRestorePurchases()
    }

    /**
     * uuid keys this context in InjectionContextProvider.contexts and names the
     * "injectionContext-<uuid>/" directory of the page's base URL; additionalContext is replaced
     * by the params of every intercepted page callback.
     */
    interface InjectionContext {
        val uuid: UUID
        var additionalContext: Map<String, String>
        val context: Map<String, Any?>
    }

    class InjectionContextEdition(
        val edition: Edition? = null,
        override var additionalContext: Map<String, String> = emptyMap()
    ) : InjectionContext {
        override val uuid: UUID = UUID.randomUUID()

        /**
         * Builds a new map on each read, so it reflects the current additionalContext; the
         * edition's fields go first under "issue", so an "issue" key in additionalContext replaces
         * them. Example: an edition plus additionalContext {"a": "b"} gives {"issue": {IssueName,
         * ProductTag, ProductName, IssueGuid}, "a": "b"}.
         */
        override val context: Map<String, Any?>
            get() {
                val context = mutableMapOf<String, Any?>()
                edition?.let {
                    context["issue"] = mutableMapOf<String, Any?>().apply {
                        put("IssueName", it.title)
                        put("ProductTag", it.productTag)
                        put("ProductName", it.productName)
                        put("IssueGuid", it.id)
                    }
                }
                context.putAll(additionalContext)
                return context
            }
    }

    class InjectionContextDefault(
        override var additionalContext: Map<String, String> = emptyMap()
    ) : InjectionContext {
        override val uuid: UUID = UUID.randomUUID()

        /**
         * Holds the map given at construction; assigning additionalContext later leaves this map
         * as it was, unlike InjectionContextEdition, which reads additionalContext on every
         * access.
         */
        override val context: Map<String, Any?> = additionalContext
    }

    private val context: Context = containerView.context
    private val logOutInteractor = LogOutInteractor()
    private val globalKeyValueStore: KeyValueStore =
        EditionsReader.getGlobalKeyValueStore(context)
    internal val webViewHttpEventProcessor: WebViewHttpEventProcessor = WebViewHttpEventProcessor()
    private val userProfile = Provider.static.userProfile
    private val nativeRequestQueue: IUrlDownloadQueue = Provider.static.nativeRequestQueue
    private val screenTracker: ScreenTracker = Provider.static.screenTracker
    private val fsExecutor: Executor = ExecutorPool.fsExecutor
    private val uiExecutor: Executor = ExecutorPool.uiExecutor

    /**
     * These getters read Provider on every access, so they follow its current values and are null
     * while Provider.async is null.
     */
    private val entitlementsProvider: EntitlementsProvider?
        get() = Provider.async?.entitlementsProvider

    internal val loginStateProvider: LoginStateProvider?
        get() = Provider.async?.loginStateProvider

    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    internal val oauth2LoginManager: OAuth2LoginManager?
        get() = Provider.async?.oauth2LoginManager

    private val purchaseInfoProvider: PurchaseInfoProvider?
        get() = Provider.async?.purchaseInfoProvider

    internal val universalLinkOpener: IUniversalLinkOpener?
        get() = Provider.universalLinkOpener.value

    private val userTokenGateway: TokenGateway?
        get() = Provider.async?.tokenGateway

    var listener: Listener? = null

    private val disposeBag = CompositeDisposable()

    private var credentialsJob: Job? = null

    private val newsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory

    private val windowInsets =
        Provider.windowInsets

    /**
     * Set by presentView and read by the injection-prefix and JavaScript steps of
     * updateHtmlContext.
     */
    internal var injectionContext: InjectionContext? = null

    /**
     * Each product update reported by iapContext re-pushes the page context with freshly merged
     * products.
     */
    init {
        iapContext?.onUpdateIapProductsCallback = {
            updateHtmlContext()
        }
    }

    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    /**
     * Completed at most once: complete() completes it and clears the field, so later calls from
     * dispose, sign-in or ReturnToFrontPage do nothing.
     */
    private var requestCompletable: RequestCompletable? = null

    private fun complete() {
        requestCompletable?.complete()
        requestCompletable = null
    }

    /**
     * UNKNOWN is the only state in which a finished page load pushes context; sign-in, purchase
     * and restore set the other values, and an entitlement failure resets it to UNKNOWN.
     */
    internal var state: State = State.UNKNOWN

    /**
     * Cache of the last merged list, written by subscriptionProductsWithModifiedProduct before it
     * overrides a product's state.
     */
    private var iapProducts: List<SimpleIapProduct>? = null

    /**
     * Starts from the provider's products (empty when there is no provider); a product the
     * provider reports as PURCHASED is always kept as given, and any other product is replaced by
     * the cached entry with the same id, if there is one. Example: provider [A PURCHASED, B in
     * state s], cache [B in state t] gives [A PURCHASED, B in state t].
     */
    private fun iapProducts(): List<SimpleIapProduct> =
        purchaseInfoProvider?.allProducts.orEmpty().map {
            if (it.state != SimpleIapProduct.State.PURCHASED) {
                iapProducts?.firstOrNull { newProduct -> newProduct.id == it.id } ?: it
            } else {
                it
            }
        }

    /**
     * Each call registers a new PaywallJavascriptInterface under "RichieAndroidPaywallJSI" before
     * loading, so the page's script can call onSignIn, onStartPurchase and onRestorePurchases.
     */
    @SuppressLint("AddJavascriptInterface")
    private fun loadHtmlFile(
        mraidWebViewWrapper: MraidWebViewWrapper?,
        assetPackHtmlFile: AssetPackHtmlFile,
        publisherId: String?,
        contentHash: String?,
        injectionContext: InjectionContext?
    ) {
        mraidWebViewWrapper?.webView?.addJavascriptInterface(
            PaywallJavascriptInterface(this), "RichieAndroidPaywallJSI"
        )

        // A prefix is built only for a context with a non-empty map; the context is then
        // registered under its uuid so that requests under "injectionContext-<uuid>/" can find it,
        // and otherwise the prefix is "".
        val injectionDirectoryPrefix = injectionContext?.context?.let { ctx ->
            if (ctx.isNotEmpty()) {
                InjectionContextProvider.contexts[injectionContext.uuid.toString()] = injectionContext
                "injectionContext-${injectionContext.uuid}/"
            } else {
                ""
            }
        }.orEmpty()

        // With a publisher id, the base URL points at that article's assets (publisher, content
        // hash); without one, it points at the app asset directory that holds the HTML file; both
        // carry the injection prefix.
        val articleBaseUrl =
            if (publisherId != null) {
                newsArticleHttpUrlFactory.articleAssets(publisherId, contentHash, injectionDirectoryPrefix)
            } else {
                newsArticleHttpUrlFactory.appAsset(
                    htmlProvider.relativeAssetParent(assetPackHtmlFile).orEmpty(),
                    injectionDirectoryPrefix
                )
            }

        // The file is read off the UI thread, and the web view is only touched back on the UI
        // executor.
        fsExecutor.execute {
            val html = htmlProvider.file(assetPackHtmlFile)?.let {
                Helpers.loadStringFromDisk(it)
            }
            uiExecutor.execute {
                if (html != null) {
                    mraidWebViewWrapper?.webView?.loadDataWithBaseURL(
                        articleBaseUrl,
                        html,
                        "text/html; charset=UTF-8",
                        "UTF-8",
                        ""
                    )
                } else {
                    // A missing or unreadable file removes and disposes the whole web view instead
                    // of leaving an empty page.
                    dispose(true)
                }
            }
        }
    }

    /**
     * These three loaders reuse the current wrapper; when it is null, the file is still read, but
     * no interface is added and nothing is loaded.
     */
    internal fun loadSubscribeScreen(
        publisherId: String?,
        contentHash: String?,
        injectionContext: InjectionContext?
    ) {
        loadHtmlFile(
            mraidWebViewWrapper,
            AssetPackHtmlFile.PaywallScreen,
            publisherId,
            contentHash,
            injectionContext
        )
    }

    /**
     * Same as loadSubscribeScreen, with the Register page.
     */
    internal fun loadRegisterScreen(
        publisherId: String?,
        contentHash: String?,
        injectionContext: InjectionContext?
    ) {
        loadHtmlFile(
            mraidWebViewWrapper,
            AssetPackHtmlFile.Register,
            publisherId,
            contentHash,
            injectionContext
        )
    }

    /**
     * Same as loadSubscribeScreen, with the SignInScreen page; also used by the wrapper's
     * onOpenSignIn.
     */
    internal fun loadSignInScreen(
        publisherId: String?,
        contentHash: String?,
        injectionContext: InjectionContext?
    ) {
        loadHtmlFile(
            mraidWebViewWrapper,
            AssetPackHtmlFile.SignInScreen,
            publisherId,
            contentHash,
            injectionContext
        )
    }

    private var articleContext: ArticleContext? = null

    /**
     * The articleContext and injectionContext parameters shadow the fields of the same names, so
     * every callback below uses the values passed when this web view was built.
     */
    private fun webView(
        assetPackHtmlFile: AssetPackHtmlFile,
        articleContext: ArticleContext?,
        injectionContext: InjectionContext?
    ): MraidWebViewWrapper {
        val mraidWebViewWrapper = MraidWebViewWrapper(
            context,
            globalKeyValueStore,
            nativeRequestQueue,
            configuration.isNestedScrollView,
        )

        mraidWebViewWrapper.webView.apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // DOM storage lets the page's scripts use localStorage and sessionStorage.
            settings.domStorageEnabled = true
            id = R.id.m_purchase_flow_web_view
        }
        // Captured once when the web view is created
        val listener = listener
        val navigationCoordinator = navigationCoordinator
        val oauth2LoginManager = oauth2LoginManager
        mraidWebViewWrapper.listener =
            object : MraidWebViewWrapper.Listener {
                override fun onLinkClicked(url: String) {}
                override fun onHideCustomView(webView: WebView) {}
                override fun onShowCustomView(
                    webView: WebView,
                    view: View,
                    callback: WebChromeClient.CustomViewCallback
                ) {
                }

                override fun onShowFileChooser(
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: WebChromeClient.FileChooserParams
                ): Boolean =
                    mediaUploadHelper?.showMediaChooserIfSupported(
                        context,
                        filePathCallback,
                        fileChooserParams
                    ) ?: false

                override fun onConsoleMessage(consoleMessage: String) {}
                // The page is only refreshed after a load in state UNKNOWN, whether or not the
                // load succeeded; during sign-in, purchase or restore the page is left as it is.
                override fun onWebViewLoaded(success: Boolean) {
                    when (state) {
                        State.UNKNOWN -> updateHtmlContext()
                        State.WAITING_FOR_SIGN_IN -> {}
                        State.PURCHASING -> {}
                        State.RESTORING -> {}
                    }
                }

                // Reads the presenter's current listener, unlike the other callbacks, which use
                // the one captured above.
                override fun onClose() {
                    this@PurchaseFlowViewPresenter.listener?.onCloseButtonClicked()
                }

                override fun onOpenSignIn() {
                    loadSignInScreen(
                        articleContext?.publisherId,
                        articleContext?.contentHash,
                        injectionContext
                    )
                }

                override fun onSetSwipingEnabled(enabled: Boolean) {
                }

                override fun skipOverrideUrlLoading(view: View, url: String): Boolean = false

                // Page events are handed to the HTTP event processor together with the article's
                // publisher id and content hash.
                override fun onEventReceived(event: String, payload: String) {
                    webViewHttpEventProcessor.processEvent(
                        event,
                        payload,
                        articleContext?.publisherId,
                        articleContext?.contentHash
                    )
                }

                // Every intercepted URL first replaces the injection context's additionalContext
                // with the callback's params, so the next page that is loaded sees them; returning
                // true marks the URL as handled here.
                override fun contentInterceptedByClient(url: String): Boolean {
                    val callback = PurchaseFlowWebViewCallbacks.onCallback(url)
                    injectionContext?.additionalContext = callback.params
                    return when (callback) {
                        is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                            if (handleActionsAsUniversalLinks()) {
                                handleUniversalLink(articleContext, url)
                            } else {
                                loadSubscribeScreen(
                                    articleContext?.publisherId,
                                    articleContext?.contentHash,
                                    injectionContext
                                )
                            }
                            true
                        }
                        is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                            // Order of precedence: an app-config registration URL opens the modal
                            // register view, then universal-link handling, then the bundled
                            // Register page; the article context is saved under "ArticleContext"
                            // before leaving the page.
                            if (hasExternalRegister()) {
                                TemporaryObjectHolder.save("ArticleContext", articleContext)
                                navigationCoordinator?.showModalRegisterUserView(mapOf())
                            } else if (handleActionsAsUniversalLinks()) {
                                handleUniversalLink(articleContext, url)
                            } else {
                                loadRegisterScreen(
                                    articleContext?.publisherId,
                                    articleContext?.contentHash,
                                    injectionContext
                                )
                            }
                            true
                        }
                        is PurchaseFlowWebViewCallbacks.Callback.ResetMeter -> {
                            // Only notifies the listener; the page and the pending request stay as
                            // they are.
                            listener?.onResetMeterClicked()
                            true
                        }
                        is PurchaseFlowWebViewCallbacks.Callback.ReturnToFrontPage -> {
                            listener?.onCloseButtonClicked()
                            // Returning to the front page also completes the pending request.
                            complete()
                            true
                        }
                        is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                            // Order of precedence: an app-config authentication URL, then an
                            // available OAuth2 manager, then universal-link handling, then the
                            // bundled sign-in page; the first two save the article context under
                            // "ArticleContext" before leaving.
                            when {
                                hasExternalLogin() -> {
                                    TemporaryObjectHolder.save("ArticleContext", articleContext)
                                    navigationCoordinator?.showModalSignInView(emptyMap())
                                }
                                hasOauth2Login(oauth2LoginManager) -> {
                                    TemporaryObjectHolder.save("ArticleContext", articleContext)
                                    oauth2LoginManager?.login(context)
                                }
                                handleActionsAsUniversalLinks() -> {
                                    handleUniversalLink(articleContext, url)
                                }
                                else -> {
                                    loadSignInScreen(
                                        articleContext?.publisherId,
                                        articleContext?.contentHash,
                                        injectionContext
                                    )
                                }
                            }
                            true
                        }
                        is PurchaseFlowWebViewCallbacks.Callback.CloseView -> {
                            listener?.onCloseViewRequest()
                            true
                        }
                        is PurchaseFlowWebViewCallbacks.Callback.UniversalLink -> {
                            handleUniversalLink(articleContext, callback.url)
                            true
                        }
                        else -> {
                            if (Uri.parse(url).host == "localhost") {
                                mraidWebViewWrapper.webView.loadUrl(url)
                                true
                            } else if (universalLinkOpener?.isUniversalLink(url) == true) {
                                handleUniversalLink(articleContext, url)
                                true
                            } else {
                                false
                            }
                        }
                    }
                }

                override fun onSetConsent(consents: String) {}

                // Request interception is delegated to the shared URL interceptor.
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ): WebResourceResponse? =
                    Provider.static.urlInterceptor.interceptRequest(request)

                override fun onProgressChanged(view: WebView?, newProgress: Int) {}

                override fun onPageCommitVisible(view: WebView?, url: String) {}

                override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {}
            }

        loadHtmlFile(
            mraidWebViewWrapper,
            assetPackHtmlFile,
            articleContext?.publisherId,
            articleContext?.contentHash,
            injectionContext
        )

        return mraidWebViewWrapper
    }

    /**
     * The web view is removed from the container only on request; the other steps run on every
     * call, so calling it again finds a null wrapper but still reports "PurchaseFlowClosed".
     */
    fun dispose(removeWebView: Boolean) {
        if (removeWebView) {
            containerView.removeView(mraidWebViewWrapper?.webView)
        }
        mraidWebViewWrapper?.dispose()
        mraidWebViewWrapper = null
        complete()
        // clear() disposes the subscriptions but keeps the bag usable, so a later presentView can
        // add new ones.
        disposeBag.clear()
        credentialsJob?.cancel()
        credentialsJob = null

        screenTracker.currentScreenChanged("PurchaseFlowClosed")
    }

    /**
     * Returns null when there is no opener; the opener's result is passed to
     * handleUniversalLinkResult, which returns Unit.
     */
    private fun handleUniversalLink(articleContext: ArticleContext?, url: String): SelectionItemAction? =
        universalLinkOpener?.tryToOpenUniversalLink(
            url,
            NavigationSource.UniversalLink,
            articleContext?.articleId,
        ) { handleUniversalLinkResult(it) }

    /**
     * Requires both the configuration flag and an available opener.
     */
    private fun handleActionsAsUniversalLinks(): Boolean =
        configuration.handleActionsAsUniversalLinks && universalLinkOpener != null

    private fun handleUniversalLinkResult(result: Boolean) =
        Unit

    /**
     * True when the app config has an authentication URL; this route is preferred over OAuth2 and
     * the bundled page.
     */
    private fun hasExternalLogin(): Boolean =
        userProfile.appConfig?.authenticationUrl != null

    private fun hasOauth2Login(oauth2LoginManager: OAuth2LoginManager?): Boolean =
        oauth2LoginManager != null

    /**
     * True when the app config has a registration URL.
     */
    private fun hasExternalRegister(): Boolean =
        userProfile.appConfig?.registrationUrl != null

    /**
     * Example: merged products [A, B], productIdentifier B and state PURCHASING give [A,
     * SimpleIapProduct(B, PURCHASING)]; an id not in the list leaves it unchanged. The cache
     * receives the merged list before the override.
     */
    private fun subscriptionProductsWithModifiedProduct(
        productIdentifier: String,
        state: SimpleIapProduct.State
    ): List<SimpleIapProduct> {
        val unmodified = iapProducts()
        iapProducts = unmodified
        return unmodified.map {
            if (it.id == productIdentifier) {
                SimpleIapProduct(productIdentifier, state)
            } else {
                it
            }
        }
    }

    /**
     * The defaults are evaluated at call time; without a current wrapper nothing happens, and the
     * work itself runs as a coroutine in scope.
     */
    private fun updateHtmlContext(
        iapProducts: List<SimpleIapProduct> = iapProducts(),
        isRestoring: Boolean = false,
        credentials: OAuth2Credentials? = null,
    ) {
        val webViewWrapper = mraidWebViewWrapper ?: return
        scope.launchWithOuterScope {
            // An ID token from a credentials change is preferred over asking the login manager.
            val idToken = credentials?.idToken?.raw ?: oauth2LoginManager?.idToken()
            // The injection JavaScript is evaluated before the paywall data is pushed, and only
            // when a value was produced; it receives the uuid alone, not the "injectionContext-"
            // directory.
            val injectionContextJavascript = generateMraidInjectionContext(
                publisherId = articleContext?.publisherId,
                contentHash = articleContext?.contentHash,
                injectionDirectoryPrefix = injectionContext?.uuid?.toString(),
                oauth2IdToken = idToken
            ).valueOrNull()
            // Uses the Single's value when one is available, otherwise "".
            val accessInformationValue = accessInformation.valueOrNull().orEmpty()
            injectionContextJavascript?.let { webViewWrapper.evaluateJavascript(it) }

            PaywallHtmlContext.updateContext(
                webView = webViewWrapper,
                numberOfRemainingFreeArticles = paywall?.numberOfRemainingFreeArticles ?: 0,
                subscriptionProducts = iapProducts,
                accessInformation = accessInformationValue,
                loginStateProvider = loginStateProvider,
                isRestoring = isRestoring,
                iapContext = iapContext,
            )
        }
    }

    /**
     * Binds the presenter to one article and injection context, then builds and attaches a new web
     * view.
     */
    fun presentView(
        articleContext: ArticleContext? = null,
        injectionContext: InjectionContext? = null,
        requestCompletable: RequestCompletable? = null,
    ) {
        // Returns early while the current web view is still a child of the container, so a
        // repeated call adds no second set of subscriptions or web view.
        if (mraidWebViewWrapper?.webView?.let { containerView.indexOfChild(it) != -1 } == true) {
            return
        }
        entitlementsProvider?.entitlementsUpdate?.let { obs ->
            obs.subscribeBy(
                onNext = {
                    handleEntitlementsUpdate(this, it)
                }
            )?.disposeIn(disposeBag)
        }

        // Each credentials change re-pushes the page context with that change's ID token.
        oauth2LoginManager?.let { manager ->
            credentialsJob = manager.credentialsDidChangeFlow
                ?.onEach { credentials ->
                    updateHtmlContext(
                        credentials = credentials,
                    )
                }
                ?.launchIn(scope)
        }

        this.articleContext = articleContext
        this.injectionContext = injectionContext
        this.requestCompletable = requestCompletable

        // Reports the screen change before the web view is created and attached.
        screenTracker.currentScreenChanged("PurchaseFlowDisplayed")
        mraidWebViewWrapper = webView(initialHtmlFile, articleContext, injectionContext)
        mraidWebViewWrapper?.webView?.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        mraidWebViewWrapper?.webView?.setBackgroundColor(Color.TRANSPARENT)
        // Every change of the window insets is dispatched to the current web view; an emission
        // with a null value is skipped.
        windowInsets.observable.subscribeBy(
            onNext = {
                mraidWebViewWrapper?.webView?.let { webView ->
                    it.value?.let { insets ->
                        ViewCompat.dispatchApplyWindowInsets(
                            webView,
                            insets
                        )
                    }
                }
            }
        ).disposeIn(disposeBag)
        containerView.addView(mraidWebViewWrapper?.webView)
    }

    /**
     * Public way to re-push the page context with freshly merged products and no restore flag.
     */
    fun updateContext() {
        updateHtmlContext()
    }

    // PaywallJavascriptInterface

    override fun onSignIn(email: String, userToken: String) {
        // Signs out the previous session first, then stores the new token and user name and
        // refreshes entitlements; WAITING_FOR_SIGN_IN stops a page reload from pushing context
        // until an entitlement update arrives.
        logOutInteractor.logOut(false)
        state = State.WAITING_FOR_SIGN_IN
        userTokenGateway?.token = userToken
        userProfile.userName = email
        entitlementsProvider?.refreshEntitlementsIgnoringExpiry()

        LibraryAnalytics.setSignedIn(true)
        LibraryAnalytics.write(Event.create("Sign in successful"))

        complete()
    }

    override fun onStartPurchase(productIdentifier: String) {
        // The state is set before the listener starts the purchase, and the page shows the chosen
        // product as PURCHASING.
        state = State.PURCHASING
        listener?.onStartPurchase(productIdentifier)

        updateHtmlContext(
            subscriptionProductsWithModifiedProduct(
                productIdentifier,
                SimpleIapProduct.State.PURCHASING
            )
        )
    }

    override fun onRestorePurchases() {
        // The page is told it is restoring before the listener starts the restore; a successful
        // entitlement update later pushes isRestoring=false.
        state = State.RESTORING
        updateHtmlContext(
            isRestoring = true,
        )
        listener?.onRestorePurchases()
    }

    // PaywallIapContext.PurchaseErrorListener

    override fun onPurchaseError(productIdentifier: String) {
        // Marks only the failed product as PURCHASE_ERROR; the state field keeps its current
        // value.
        updateHtmlContext(
            subscriptionProductsWithModifiedProduct(
                productIdentifier,
                SimpleIapProduct.State.PURCHASE_ERROR
            )
        )
    }

    /**
     * UNKNOWN is the starting value.
     */
    enum class State {
        UNKNOWN,
        WAITING_FOR_SIGN_IN,
        PURCHASING,
        RESTORING,
    }

    companion object {
        /**
         * Subscribed in presentView to the entitlement updates; on success both branches re-push
         * the context with isRestoring false, the default. A failure resets the state to UNKNOWN,
         * so the next page load pushes context again.
         */
        private fun handleEntitlementsUpdate(instance: PurchaseFlowViewPresenter, entitlementsUpdate: EntitlementsUpdate) {
            when (entitlementsUpdate) {
                is EntitlementsUpdate.Success ->
                    when (instance.state) {
                        State.RESTORING -> {
                            instance.updateHtmlContext(isRestoring = false)
                        }
                        else -> {
                            instance.updateHtmlContext()
                        }
                    }
                is EntitlementsUpdate.Failure -> {
                    instance.state = State.UNKNOWN
                    instance.updateHtmlContext()
                }
            }
        }
    }
}
