/*
 * Shows a local news feed selection screen as a web view inside a container view. openEditorAt
 * picks one of two HTML assets named in the tab group config, builds a wrapped WebView for it and
 * adds it to the container. Each page is read from the asset pack directory on a file executor,
 * then handed to the WebView on the UI executor. The page calls back through a JavaScript
 * interface, whose onSaveIdList persists ids and enables related push topics, and through callback
 * URLs that either close the screen or switch the same WebView to the editor page.
 * selectionDidChange and initialIds are reset on each openEditorAt.
 */
package fi.selbenix.maggio.library.localnews

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import java.io.File
import java.net.URI

class LocalNewsEditorPresenter(
    private val tabGroup: TabGroupConfig,
    private val containerView: ViewGroup,
    private val htmlProvider: AssetPackHtmlProvider,
) : LocalNewsEditorJavascriptInterface.Listener {
    private val context: Context = containerView.context
    private val globalKeyValueStore = EditionsReader.getGlobalKeyValueStore(context)
    private val nativeRequestQueue = Provider.static.nativeRequestQueue
    private val localNewsFeedIdListManager = Provider.static.localNewsFeedIdListManager
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    private val userProfile = Provider.static.userProfile
    private val pushNotificationConfigProvider = Provider.static.pushNotificationConfigProvider
    private val newsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory
    private var fsExecutor = ExecutorPool.fsExecutor
    private var uiExecutor = ExecutorPool.uiExecutor
    /**
     * Null when no push notification config exists at construction; enablePushTopicFromTabId then
     * does nothing.
     */
    private val pushNotificationSettings = pushNotificationConfigProvider.pushNotificationConfig?.let {
        PushNotificationSettings(userProfile, it)
    }
    /**
     * Set by onSaveIdList and reported, then cleared, when the page sends the close callback.
     */
    private var selectionDidChange = false
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    /**
     * Ids read when the screen opens; each save is compared against this snapshot.
     */
    private var initialIds: Array<String>? = null

    var listener: Listener? = null

    interface Listener {
        fun onCloseButtonClicked(selectionDidChange: Boolean)
    }

    /**
     * Finds the tab configuration whose identifier equals the id and enables its related push
     * topic. It returns quietly when the profile has no tab configurations, no tab matches, or the
     * tab has no related topic.
     */
    private fun enablePushTopicFromTabId(tabId: String) {
        val tabConfigurations = userProfile.tabConfigurations ?: return
        val tabConfig = tabConfigurations.find { it.identifier == tabId }
        val pushTopicId = tabConfig?.relatedPushTopicId ?: return
        pushNotificationSettings?.setTopicEnabled(pushTopicId, true)
    }

    private fun getAssetPack(): AssetPack? {
        return Provider.static.assetPackProvider.assetPack
    }

    @SuppressLint("AddJavascriptInterface")
    private fun loadHtmlFile(webView: MraidWebViewWrapper?, file: File?) {
        file ?: return

        // Registered before the asset pack checks and before any load, so the page loaded below
        // can reach the interface; the registration happens even if a later check returns early.
        webView?.webView?.addJavascriptInterface(LocalNewsEditorJavascriptInterface(this), "RichieAndroidPaywallJSI")

        val assetPack = getAssetPack()
        val assetsDir = assetPack?.assetsDir ?: return
        val root = File(assetsDir)
        val parentPath = file.parent ?: return
        val folder = File(parentPath)
        // The folder is made relative to the assets root, so for a file at
        // <assetsDir>/editor/index.html the result is the editor folder. If the folder is not
        // under the root, URI.relativize returns the folder URI unchanged.
        val pathToFile: URI = root.toURI().relativize(folder.toURI())

        // Used as the base URL so that relative links in the HTML resolve against the asset
        // folder.
        val assetsUri = newsArticleHttpUrlFactory.appAsset(pathToFile)

        fsExecutor.execute {
            // The disk read stays off the UI thread; a file that cannot be read loads as an empty
            // page rather than failing.
            val html: String = Helpers.loadStringFromDisk(file) ?: ""
            uiExecutor.execute {
                webView?.webView?.loadDataWithBaseURL(assetsUri, html, "text/html; charset=UTF-8", "UTF-8", "")
            }
        }
    }

    /**
     * Builds a full-size white WebView wrapper, wires its callbacks to this presenter and starts
     * loading the file; most callbacks are left empty.
     */
    private fun webView(file: File?): MraidWebViewWrapper {
        val webViewWrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)

        webViewWrapper.webView.apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            background = ColorDrawable(Color.WHITE)
            settings.domStorageEnabled = true
        }

        webViewWrapper.setListener(object : MraidWebViewWrapper.Listener {
            override fun onWebViewLoaded(didLoad: Boolean) {}

            override fun onWebViewLoadFailed(
                errorCode: Int,
                description: String,
                failingUrl: String,
            ) {
            }

            override fun onEventReceived(eventName: String, body: String) {
                // Page events go to the shared HTTP event processor, with null for its last two
                // arguments.
                webViewHttpEventProcessor.processEvent(
                    eventName,
                    body, null, null
                )
            }

            override fun onPageCommitVisible(
                view: WebView,
                url: String,
            ) {
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
            }

            override fun onOpenSignIn() {
            }

            override fun onSetSwipingEnabled(isSwipingEnabled: Boolean) {
            }

            override fun onSetConsent(consentsJson: String) {
            }

            override fun onShowCustomView(
                webView: WebView,
                view: View,
                callback: WebChromeClient.CustomViewCallback,
            ) {
            }

            override fun onHideCustomView(webView: WebView) {
            }

            override fun onShowFileChooser(
                webView: ValueCallback<Array<Uri>>,
                fileChooserParams: WebChromeClient.FileChooserParams,
            ): Boolean {
                return false
            }

            override fun onConsoleMessage(msg: String) {
            }

            override fun onLinkClicked(url: String) {
            }

            override fun onClose() {
            }

            override fun skipOverrideUrlLoading(view: View, url: String): Boolean {
                return false
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                // Every resource request is first offered to the shared URL interceptor.
                return Provider.static.urlInterceptor.interceptRequest(request)
            }

            // Returning true tells the wrapper the URL was handled here. The close callback
            // reports the flag and then clears it, so closing again without a new save reports
            // false. The editor callback swaps the page inside the same WebView. Any other
            // localhost URL is loaded in place, and all other URLs are left to the wrapper.
            override fun contentInterceptedByClient(url: String): Boolean {
                return when (LocalNewsEditorWebViewCallbacks.onCallback(url)) {
                    LocalNewsEditorWebViewCallbacks.Callback.CLOSE_VIEW -> {
                        listener?.onCloseButtonClicked(selectionDidChange)
                        selectionDidChange = false
                        true
                    }
                    LocalNewsEditorWebViewCallbacks.Callback.OPEN_EDITOR -> {
                        showEditor()
                        true
                    }
                    else -> {
                        val uri = Uri.parse(url)
                        if (uri.host == "localhost") {
                            webViewWrapper.webView.loadUrl(url)
                            true
                        } else {
                            false
                        }
                    }
                }
            }
        })
        loadHtmlFile(webViewWrapper, file)

        return webViewWrapper
    }

    /**
     * Reuses the wrapper created by openEditorAt; if there is none, loadHtmlFile still reads the
     * file but loads nothing.
     */
    private fun showEditor() {
        val feedSelectionEditorHTMLAsset = tabGroup.feedSelectionEditorHTMLAsset
        if (feedSelectionEditorHTMLAsset == null) {
            Log.error("Unable to find required html file name.")
            return
        }

        loadHtmlFile(mraidWebViewWrapper, htmlProvider.file(AssetPackHtmlFile.File(feedSelectionEditorHTMLAsset)))
    }

    /**
     * After this, mraidWebViewWrapper is null, so showEditor loads nothing until openEditorAt runs
     * again.
     */
    fun dispose() {
        containerView.removeView(mraidWebViewWrapper?.webView)
        mraidWebViewWrapper?.dispose()
        mraidWebViewWrapper = null
    }

    override fun onSaveIdList(ids: Array<String>) {
        // Arrays are compared by content and order: with initial ["a","b"], saving ["b","a"]
        // counts as a change, while saving ["a","b"] again resets the flag to false. If no
        // snapshot was taken, any save counts as a change.
        selectionDidChange = !(initialIds contentEquals ids)
        localNewsFeedIdListManager.save(ids)
        // Each saved id is treated as a tab identifier; topics are only ever enabled here, never
        // disabled.
        ids.map {
            enablePushTopicFromTabId(it)
        }
    }

    enum class Screen {
        EMPTY_IDS_LIST,
        EDITOR,
    }

    fun openEditorAt(screen: Screen) {
        // Both asset names must be configured even though only one is shown; either missing aborts
        // before anything is created.
        val feedSelectionNoFeedsHTMLAsset = tabGroup.feedSelectionNoFeedsHTMLAsset
        if (feedSelectionNoFeedsHTMLAsset == null) {
            Log.error("Unable to find required html file name.")
            return
        }

        val feedSelectionEditorHTMLAsset = tabGroup.feedSelectionEditorHTMLAsset
        if (feedSelectionEditorHTMLAsset == null) {
            Log.error("Unable to find required html file name.")
            return
        }

        val files =
            when (screen) {
                Screen.EMPTY_IDS_LIST -> {
                    htmlProvider.file(AssetPackHtmlFile.File(feedSelectionNoFeedsHTMLAsset))
                }
                Screen.EDITOR -> {
                    htmlProvider.file(AssetPackHtmlFile.File(feedSelectionEditorHTMLAsset))
                }
            }

        if (files == null) {
            Log.error("Unable to find required html files.")
            return
        }

        // Flag and snapshot are reset before the page loads, so a save from this page is compared
        // with the ids stored at open time.
        selectionDidChange = false
        initialIds = localNewsFeedIdListManager.getIds()
        mraidWebViewWrapper = webView(files)

        mraidWebViewWrapper?.webView?.let {
            it.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        mraidWebViewWrapper?.webView?.let {
            // Replaces the white background set in webView().
            it.setBackgroundColor(Color.TRANSPARENT) // Sets the parent view as the background color.
        }

        // Added to the container only after loading has been started.
        containerView.addView(mraidWebViewWrapper?.webView)
    }
}
