/*
 * Types shared by the news paywall and its listeners. There is an access state per article, in
 * which HasAccess carries the reason as an access source. Two listener interfaces receive the
 * NewsPaywall whose state changed.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.news.NewsArticleIdentification

/**
 * Why a reader may read an article.
 */
sealed class NewsArticleAccessSource {
    object Free : NewsArticleAccessSource()

    object Meter : NewsArticleAccessSource()

    object Entitlements : NewsArticleAccessSource()

    object AccessToEverything : NewsArticleAccessSource()
}

/**
 * Whether a reader may read an article, and what stands in the way when not.
 */
sealed class NewsArticleAccessState {
    object Unknown : NewsArticleAccessState()

    object NoAccess : NewsArticleAccessState()

    object NeedsPremiumAccess : NewsArticleAccessState()

    object NeedsPremiumAccessWithPaywallOverlay : NewsArticleAccessState()

    object CanBeAccessedViaMeteredPaywall : NewsArticleAccessState()

    object MeteredPaywallNeedsEntitlements : NewsArticleAccessState()

    object MeteredPaywallFull : NewsArticleAccessState()

    /**
     * The only state carrying data; the others are singletons. HasAccess(Meter) equals another
     * HasAccess(Meter) because data-class equality compares the source object.
     */
    data class HasAccess(val source: NewsArticleAccessSource) : NewsArticleAccessState()
}

interface NewsPaywallArticleAccessStateListener {
    /**
     * Carries no state, only the paywall and the article affected.
     */
    fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: NewsArticleIdentification)
}

interface NewsPaywallStateListener {
    fun newsPaywallDidChangeState(newsPaywall: NewsPaywall)
}
