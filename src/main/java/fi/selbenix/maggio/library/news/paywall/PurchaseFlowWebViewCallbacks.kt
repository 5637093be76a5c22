/*
 * Turns a URL that a purchase-flow or paywall page navigates to into a typed Callback, keeping
 * nothing between calls. onCallback parses the URL and returns Other for any other scheme. It then
 * collects the query parameters into a map and picks the case by the path with its slashes
 * trimmed. The cases without parameters drop the map.
 */
package fi.selbenix.maggio.library.news.paywall

import android.net.Uri

/**
 * Reads the callback URLs of purchase-flow and paywall pages, `maggio-callback:///<name>?<params>`:
 * ask-permission, sign-in, subscribe, register, reset-meter, return-to-front-page, close and
 * universal-link (its "url" parameter). Any other URL is [Callback.Other].
 */
object PurchaseFlowWebViewCallbacks {
    /**
     * Compared exactly as written in the URL, so a scheme spelled another way yields Other.
     */
    private const val SCHEME = "maggio-callback"

    sealed class Callback(val params: Map<String, String>) {
        object AskPermission : Callback(emptyMap())
        class SignIn(params: Map<String, String>) : Callback(params)
        class Subscribe(params: Map<String, String>) : Callback(params)
        class Register(params: Map<String, String>) : Callback(params)
        object ResetMeter : Callback(emptyMap())
        object ReturnToFrontPage : Callback(emptyMap())
        object CloseView : Callback(emptyMap())
        class UniversalLink(val url: String, params: Map<String, String>) : Callback(params)
        class Other(val url: String) : Callback(emptyMap())
    }

    fun onCallback(url: String): Callback {
        val uri = Uri.parse(url)
        if (uri.scheme != SCHEME) {
            return Callback.Other(url)
        }
        // Each parameter name maps to its first value, and a name without a value maps to an empty
        // string: `?a=1&a=2&b` gives {a=1, b=""}.
        val params = uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
        return when (uri.path?.trim('/')) {
            "ask-permission" -> Callback.AskPermission
            "sign-in" -> Callback.SignIn(params)
            "subscribe" -> Callback.Subscribe(params)
            "register" -> Callback.Register(params)
            "reset-meter" -> Callback.ResetMeter
            "return-to-front-page" -> Callback.ReturnToFrontPage
            "close" -> Callback.CloseView
            "universal-link" -> params["url"]?.let { Callback.UniversalLink(it, params) } ?: Callback.Other(url)
            else -> Callback.Other(url)
        }
    }
}
