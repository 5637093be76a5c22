/*
 * Installs a listener on the holder's MRAID web view wrapper that connects web content to the
 * article pager. Navigation, gallery links, events and custom views are passed on to the given
 * WebViewListener or event processor, together with the publisher id and content hash. Page
 * lifecycle callbacks update the holder's progress bar and its initialUrlLoaded flag. The progress
 * bar is shown on progress updates until the page first becomes visible, and it is hidden when the
 * page becomes visible, finishes loading or fails. Resource requests go through the shared url
 * interceptor from Provider.static.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor

internal fun configureArticleMraidWebViewWrapper(
    webViewHolder: WebViewHolder,
    publisherId: String,
    contentHash: String?,
    isArticleLoadedFromLink: Boolean,
    webViewListener: NewsPagerAdapter.WebViewListener,
    httpEventProcessor: WebViewHttpEventProcessor
) {
    // Each call creates a new listener object, so its onPageCommittedVisible flag belongs to this
    // configuration only.
    webViewHolder.mraidWebViewWrapper.listener = object : MraidWebViewWrapper.Listener {
        // Set once the page has been committed visible and never cleared here, so later progress
        // callbacks leave the progress bar hidden.
        var onPageCommittedVisible: Boolean = false

        override fun onClose() {
        }

        override fun onConsoleMessage(lines: String?) {
        }

        // Always returns true, so every url reaching here is treated as handled: either the
        // listener claims it as a photo gallery url, or onLinkClicked receives the full,
        // unstripped url.
        override fun contentInterceptedByClient(url: String): Boolean {
            val baseUrl: String? = webViewHolder.baseUrl
            // Strips the holder's base url when it is a prefix, e.g. base "x/" and url
            // "x/gallery/1" give "gallery/1"; any other url passes through whole.
            val relativeUrl: String = if (baseUrl != null && url.startsWith(baseUrl)) {
                url.substring(baseUrl.length)
            } else {
                url
            }
            val isInterceptedByClient: Boolean =
                webViewListener.photoGalleryUrlIntercepted(relativeUrl, publisherId, contentHash)
            if (!isInterceptedByClient) {
                onLinkClicked(url)
            }
            return true
        }

        override fun onEventReceived(category: String?, action: String?) {
            httpEventProcessor.processEvent(category, action, publisherId, contentHash)
        }

        override fun onHideCustomView(webView: WebView) {
            webViewListener.onHideCustomView(webView)
        }

        // A null url is dropped without notifying the listener.
        override fun onLinkClicked(url: String?) {
            url?.let { webViewListener.onLinkClicked(it, publisherId, contentHash) }
        }

        override fun onOpenSignIn() {
            webViewListener.onOpenSignIn()
        }

        override fun onPageCommitVisible(webView: WebView, url: String) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
            onPageCommittedVisible = true
        }

        override fun onProgressChanged(webView: WebView, progress: Int) {
            if (!onPageCommittedVisible) {
                webViewHolder.progressBar.visibility = View.VISIBLE
            }
        }

        override fun onSetConsent(consentJson: String) {
        }

        override fun onSetSwipingEnabled(enabled: Boolean) {
            webViewListener.onSetSwipingEnabled(enabled)
        }

        override fun onShowCustomView(
            webView: WebView,
            view: View,
            callback: WebChromeClient.CustomViewCallback
        ) {
            webViewListener.onShowCustomView(webView, view, callback)
        }

        override fun onShowFileChooser(
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean {
            // Returning false leaves file chooser requests unhandled by this listener.
            return false
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            return Provider.static.urlInterceptor.interceptRequest(request)
        }

        // Returns true only once, for the first override check of an article opened from a link,
        // and marks the initial url as loaded at the same time; after that, and for articles not
        // opened from a link, loading is never skipped.
        override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
            if (!isArticleLoadedFromLink || webViewHolder.initialUrlLoaded) {
                return false
            } else {
                webViewHolder.initialUrlLoaded = true
                return true
            }
        }

        override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
        }

        // Also sets initialUrlLoaded, so if a link-opened article finishes loading before any
        // override check, no later load is skipped.
        override fun onWebViewLoaded(allowed: Boolean) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
            webViewHolder.initialUrlLoaded = true
        }
    }
}
