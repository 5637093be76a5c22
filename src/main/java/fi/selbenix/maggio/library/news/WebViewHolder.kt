package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.maggio.library.Provider

import fi.selbenix.maggio.library.login.LoginStateProvider

/**
 * One article page of the reader: the article's MRAID web view with a progress bar in a container.
 * A change of sign-in state reloads the page, so the article shows the access it now has.
 */
class WebViewHolder(
    val containerView: FrameLayout,
    val mraidWebViewWrapper: MraidWebViewWrapper,
    val progressBar: ProgressBar,
    var publisherId: String,
) : LoginStateProvider.Listener {
    val webView: WebView
        get() = mraidWebViewWrapper.webView

    var baseUrl: String? = null
    var article: NewsArticleFeedArticle? = null
    var initialUrlLoaded: Boolean = false

    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        if (baseUrl != null) {
            webView.reload()
        }
    }

    companion object {
        /**
         * Marks article containers, so the pager tells them apart from ad pages.
         */
        const val CONTAINER_TAG = 1305937590
    }
}

/**
 * Makes the reader's article web views.
 */
class ArticleWebViewFactory(
    private val context: Context,
    private val allowUserZoom: Boolean,
    private val ignoreSystemTextSize: Boolean,
) {
    @SuppressLint("SetJavaScriptEnabled")
    fun createWebViewWrapper(publisherId: String): WebViewHolder {
        val wrapper = MraidWebViewWrapper(context, EditionsReader.getGlobalKeyValueStore(context), Provider.static.nativeRequestQueue)
        wrapper.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = allowUserZoom
            displayZoomControls = false
            setSupportZoom(allowUserZoom)
            if (ignoreSystemTextSize) {
                textZoom = 100
            }
        }
        val container = FrameLayout(context).apply {
            tag = WebViewHolder.CONTAINER_TAG
            addView(wrapper.webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        val progressBar = ProgressBar(context).apply { isIndeterminate = true }
        container.addView(progressBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        return WebViewHolder(container, wrapper, progressBar, publisherId)
    }
}
