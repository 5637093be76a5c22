package fi.selbenix.common.analytics

import fi.selbenix.common.analytics.http.HttpEventMustacheBodyRenderer
import fi.selbenix.common.extensions.encodeUrlQueryAllowed
import fi.selbenix.common.interfaces.AnalyticsContextProvider

/** Fills the analytics placeholders of URLs the app opens, e.g. `?uid={{AppInstallIdentifier}}`. */
fun interface UrlAnalyticsDecorator {
    /** Null when the URL can't be filled in; callers then keep it as it is. */
    fun decorateUrl(url: String): String?
}

object UrlAnalyticsDecoratorHolder {
    @Volatile
    private var decorator: UrlAnalyticsDecorator? = null

    /** Null until analytics is configured. */
    @JvmStatic
    fun decorator(): UrlAnalyticsDecorator? = decorator

    /** URLs are rendered as templates against the provider's current analytics context. */
    @JvmStatic
    fun configureUrlAnalyticsDecorator(analyticsContextProvider: AnalyticsContextProvider) {
        decorator = UrlAnalyticsDecorator { url ->
            if (!url.contains("{{")) {
                url
            } else {
                HttpEventMustacheBodyRenderer.renderTemplate(url, analyticsContextProvider.analyticsContext())
                    ?.encodeUrlQueryAllowed()
            }
        }
    }
}
