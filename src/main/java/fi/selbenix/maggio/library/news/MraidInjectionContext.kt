package fi.selbenix.maggio.library.news

import com.google.gson.GsonBuilder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap

/**
 * Injection contexts of purchase-flow pages, by the uuid in their "injectionContext-<uuid>" URLs.
 */
object InjectionContextProvider {
    val contexts: MutableMap<String, PurchaseFlowViewPresenter.InjectionContext> = ConcurrentHashMap()
}

/**
 * The script appended to the MRAID script of an article page: it sets `window.mraidInjectionContext`
 * to the analytics context of the article, with the page's injection context (if its guid is
 * registered) under "context".
 */
fun generateMraidInjectionContext(article: NewsArticleFeedArticle, guid: String?): String =
    injectionScript(NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson(article).orEmpty(), guid, null)

/**
 * The same for a page that shows no article.
 */
fun generateMraidInjectionContext(guid: String?): Single<String> =
    Single.fromCallable {
        injectionScript(NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson().orEmpty(), guid, null)
    }

/**
 * For purchase-flow pages: with a publisher id the article is fetched first; the OAuth2 id token,
 * when given, goes in as "oauth2_id_token".
 */
fun generateMraidInjectionContext(
    publisherId: String?,
    contentHash: String?,
    injectionDirectoryPrefix: String?,
    oauth2IdToken: String?,
): Single<String> {
    val networking = Provider.async?.newsNetworking
    if (publisherId == null || networking == null) {
        return Single.fromCallable {
            injectionScript(NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson().orEmpty(), injectionDirectoryPrefix, oauth2IdToken)
        }
    }
    return networking.articleFeedArticle(publisherId, contentHash).map { data ->
        injectionScript(
            NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson(data.article).orEmpty(),
            injectionDirectoryPrefix,
            oauth2IdToken,
        )
    }
}

private fun injectionScript(analyticsContext: Map<String?, Any?>, guid: String?, oauth2IdToken: String?): String {
    val values = analyticsContext.toMutableMap()
    guid?.let { InjectionContextProvider.contexts[it] }?.let { values["context"] = it.context }
    oauth2IdToken?.let { values["oauth2_id_token"] = it }
    return "window.mraidInjectionContext = ${GsonBuilder().serializeNulls().create().toJson(values)};"
}
