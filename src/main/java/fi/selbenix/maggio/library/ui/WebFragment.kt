/*
 * Shows a configured web page in a JavaScript-enabled WebView and can append the signed-in user's
 * token to the URL fragment. All settings travel in the fragment's arguments bundle, which
 * createWebFragment writes, so the URL and position are still there when the fragment is
 * recreated. matches compares a tab configuration with this fragment by URL.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * A tab that shows a web page. With requestToken the user's token is handed to the page in the
 * URL fragment, under tokenFragmentKey.
 */
class WebFragment : Fragment(), TabConfigEquality {
    /**
     * requireArguments throws when the fragment was built without the factory's bundle.
     */
    override val position: Int get() = requireArguments().getInt(ARG_POSITION)

    /**
     * A missing URL reads as an empty string, so matches is then false for a config that has no
     * URL content.
     */
    private val url: String get() = requireArguments().getString(ARG_URL).orEmpty()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(inflater.context)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.webViewClient = WebViewClient()
        var pageUrl = url
        val tokenKey = requireArguments().getString(ARG_TOKEN_FRAGMENT_KEY)
        val token = Provider.async?.entitlementsProvider?.jwt
        // The token is appended only when it was requested, a key is set and a token exists. For
        // example, key auth and token T turn a URL ending in /news into /news#auth=T.
        if (requireArguments().getBoolean(ARG_REQUEST_TOKEN) && tokenKey != null && token != null) {
            pageUrl += "#$tokenKey=$token"
        }
        webView.loadUrl(pageUrl)
        return webView
    }

    /**
     * Null URL content gives null, which never equals the non-null url, so such configs don't
     * match.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean = tabConfiguration.urlContent?.url?.toString() == url

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_POSITION = "position"
        private const val ARG_NAVIGATION_SOURCE = "navigation_source"
        private const val ARG_SHOW_CLOSE_BUTTON = "show_close_button"
        private const val ARG_TOKEN_FRAGMENT_KEY = "token_fragment_key"
        private const val ARG_REQUEST_TOKEN = "request_token"

        fun createWebFragment(
            url: String,
            position: Int,
            navigationSource: NavigationSource,
            showCloseButton: Boolean,
            tokenFragmentKey: String?,
            requestToken: Boolean,
        ): WebFragment = WebFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putInt(ARG_POSITION, position)
                putParcelable(ARG_NAVIGATION_SOURCE, navigationSource)
                putBoolean(ARG_SHOW_CLOSE_BUTTON, showCloseButton)
                putString(ARG_TOKEN_FRAGMENT_KEY, tokenFragmentKey)
                putBoolean(ARG_REQUEST_TOKEN, requestToken)
            }
        }
    }
}
