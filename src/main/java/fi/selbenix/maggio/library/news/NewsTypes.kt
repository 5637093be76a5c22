package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.NavigationSource
import java.io.File

/** A tab's identifier in the app config. */
typealias TabId = String

/** A tab group's name in the app config. */
typealias TabGroupId = String

/** The MRAID script file that ad and article WebViews get. */
typealias MRAIDFile = File

/**
 * What a tap or link handler did with the selection.
 */
enum class SelectionItemAction {
    NOT_HANDLED,
    PRESENTED,
    INTERACTION_HANDLED,
    NAVIGATION_HANDLED,
}

/**
 * An item of a laid-out list: its row and its index within the row.
 */
data class NewsListIndex(val row: Int, val item: Int)

/**
 * The article a purchase or sign-in flow was started from.
 */
data class ArticleContext(
    val articleId: NewsArticleIdentification,
    val navigationSource: NavigationSource?,
) {
    val publisherId: String get() = articleId.publisherId
    val contentHash: String? get() = articleId.contentHash
}

/**
 * Section name to the publisher ids of its articles, for analytics.
 */
data class ArticleSectionMap(val map: Map<String, Set<String>>) {
    fun sectionForArticle(publisherId: String): String? =
        map.entries.firstOrNull { it.value.contains(publisherId) }?.key

    companion object {
        fun empty() = ArticleSectionMap(emptyMap())
    }
}

/**
 * The flows a purchase flow page can be opened for; value is the page's initial context.
 */
enum class PurchaseFlowType(val value: String) {
    PURCHASE("purchase"),
    PAYWALL("paywall"),
    SIGN_IN("sign_in"),
    REGISTER("register"),
}

/**
 * Grants metered access to an article (uses one article of the meter).
 */
interface PaywallInfoProvider {
    fun requestMeteredAccessToArticle(article: NewsArticle)
}

/**
 * A view of a list that wants to know when its container is shown or hidden.
 */
interface ContainerVisibilityAwareView {
    fun onContainerAppear()
    fun onContainerDisappear()
}

/**
 * Formats an article's date for the news list.
 */
fun interface NewsArticleDateFormatting {
    fun formatDate(article: NewsArticle): String?
}

class NewsArticleDateFormatter internal constructor(private val dateFormatter: DateFormatter) : NewsArticleDateFormatting {
    override fun formatDate(article: NewsArticle): String? = dateFormatter.getFormattedDate(article.date)
}

/**
 * Builds a search feed URL from a template by putting the query in place of "{query}" (URL
 * encoded). A blank query gives null.
 */
class SearchFeedURLProvider(private val template: String) {
    fun getUrl(text: String): String? =
        text.trim().takeIf { it.isNotEmpty() }?.let {
            template.replace("{query}", java.net.URLEncoder.encode(it, "UTF-8"))
        }
}
