package fi.selbenix.common.webview

import android.content.Context
import android.webkit.WebSettings
import fi.selbenix.common.Log

/** The user agent the SDK's web views send: the system's, followed by the app's and SDK's names. */
object CustomWebViewUserAgentHolder {
    @Volatile
    var userAgent: String? = null
        private set

    fun configureCustomWebViewUserAgent(context: Context, richieVersion: String, appName: String?, appVersion: String?) {
        val systemUserAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            Log.warn("No default web view user agent: $e")
            System.getProperty("http.agent").orEmpty()
        }
        val appProduct = if (appName != null && appVersion != null) "$appName/$appVersion" else ""
        userAgent = "$systemUserAgent Richie/$richieVersion $appProduct".trim()
    }

    /** Applies the configured user agent, if any, to a web view's settings. */
    fun apply(settings: WebSettings) {
        userAgent?.let { settings.userAgentString = it }
    }
}
