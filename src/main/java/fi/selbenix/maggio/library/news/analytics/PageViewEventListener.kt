package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Told about the reader's page views, for the page-view analytics.
 */
interface PageViewEventListener {
    fun onClose()

    fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: NavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticleForPeriod: Int,
        paymeterConsumed: Boolean,
    )

    fun onNavigatedToPageWithOverlay(article: NewsArticle)
}

/**
 * The user's access level in analytics events.
 */
enum class NewsEventAccessLevel(val analyticsValue: String) {
    METERED_ACCESS("metered_access"),
    NO_ACCESS("no_access"),
}
