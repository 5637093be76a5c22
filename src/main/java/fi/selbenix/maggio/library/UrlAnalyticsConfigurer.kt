/*
 * Hands an analytics context provider to UrlAnalyticsDecoratorHolder to configure its URL
 * analytics decorator; the call returns nothing.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.interfaces.AnalyticsContextProvider

internal object UrlAnalyticsConfigurer : (AnalyticsContextProvider) -> Unit {
    override fun invoke(analyticsContextProvider: AnalyticsContextProvider) {
        UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(analyticsContextProvider)
    }
}
