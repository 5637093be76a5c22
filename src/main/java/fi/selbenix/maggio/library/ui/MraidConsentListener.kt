/*
 * Parses consent messages from an MRAID web view and hands the IAB consent strings and key list to
 * the optional privacy policy consent object. It also runs the close callback on close and passes
 * resource requests to the shared URL interceptor. Every other listener callback either does
 * nothing or returns false.
 */
package fi.selbenix.maggio.library.ui

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent

import org.json.JSONObject

/**
 * A MRAID listener for consent messages.
 */
class MraidConsentListener(
    private val privacyPolicyConsent: PrivacyPolicyConsent?,
    private val onCloseCallback: () -> Unit,
) : MraidWebViewWrapper.Listener {
    override fun onSetConsent(consentJson: String) {
        // Any exception thrown while parsing (malformed JSON, or "consent" that is not an object)
        // is caught and logged, and no consent data is stored.
        try {
            JSONObject(consentJson).let { consentData ->
                if (consentData.has("consent")) {
                    consentData.getJSONObject("consent").let { consent ->
                        val iabTcString = consent.optString("iabTcString", "")
                        val iabUsString = consent.optString("iabUsString", "")
                        val iabGppString = consent.optString("iabGppString", "")
                        val iabGppSid = consent.optString("iabGppSid", "")
                        val keys: MutableList<String> = mutableListOf()
                        // A missing "keys" array leaves the list empty; for example,
                        // {"consent":{"iabTcString":"X","keys":["a","b"]}} leads to
                        // setConsentData("X", "", "", "", [a, b]).
                        consent.optJSONArray("keys")?.let { array ->
                            for (index in 0 until array.length()) {
                                keys.add(array.getString(index))
                            }
                        }
                        // If no consent object was supplied, the parsed values are discarded.
                        privacyPolicyConsent?.setConsentData(iabTcString, iabUsString, iabGppString, iabGppSid, keys)
                    }
                }
            }
        } catch (e: Exception) {
            Log.error(e.toString())
        }
    }

    override fun onClose() {
        onCloseCallback()
    }

    /**
     * A null result from the interceptor lets the WebView load the request itself.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? = Provider.static.urlInterceptor.interceptRequest(request)

    override fun contentInterceptedByClient(url: String): Boolean = false

    override fun onConsoleMessage(message: String?) {
    }

    override fun onEventReceived(eventName: String?, eventData: String?) {
    }

    override fun onHideCustomView(webView: WebView) {
    }

    override fun onLinkClicked(url: String?) {
    }

    override fun onOpenSignIn() {
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
    }

    override fun onProgressChanged(view: WebView, progress: Int) {
    }

    override fun onSetSwipingEnabled(enabled: Boolean) {
    }

    override fun onShowCustomView(webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback) {
    }

    /**
     * Returning false means no file chooser is shown for this web view.
     */
    override fun onShowFileChooser(callback: ValueCallback<Array<Uri>>?, params: WebChromeClient.FileChooserParams?): Boolean = false

    override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
    }

    override fun onWebViewLoaded(success: Boolean) {
    }

    override fun skipOverrideUrlLoading(webView: View, url: String): Boolean = false
}
