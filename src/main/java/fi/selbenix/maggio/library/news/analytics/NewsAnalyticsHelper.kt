/*
 * Builds analytics events for articles. articleEventWithName sets gesture, navigation, section and
 * paymeter attributes, then asynchronously looks up the feed article by publisher ID and content
 * hash and attaches its raw values as one "article" attribute. The close and paymeter-consumed
 * functions each build such an event under a fixed name and pass the resulting Single to
 * LibraryAnalytics.write. Section data is parsed separately from a tab configuration's JSON.
 */
package fi.selbenix.maggio.library.news.analytics

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.NavigationSource
import io.reactivex.Single

/**
 * Adds article parameters article event
 *
 * The receiver is the event to be enhanced.
 * @param publisherId Publisher id of the article
 * @param contentHash Content hash of the article
 * @return Enhanced Event wrapped in a Single
 */
internal fun Event.libraryEventWithArticleParameters(
    publisherID: String,
    contentHash: String?,
): Single<Event> =
    Provider
        .asyncOptionalSingle {
            newsNetworking
        }.flatMap {
            // Fetches the feed article for this publisher ID and content hash, and the next step
            // takes its article field.
            it.value?.articleFeedArticle(publisherID, contentHash)
        }
        .map { it.article }
        .flatMap {
            // Hands off to the overload below, so both entry points attach the same attributes.
            this.libraryEventWithArticleParameters(it)
        }

/**
 * Adds article parameters article event
 *
 * The receiver is the event to be enhanced.
 * @param article Article parameters are used from
 * @return Enhanced Event wrapped in a Single
 */
internal fun Event.libraryEventWithArticleParameters(
    article: NewsArticleFeedArticle,
): Single<Event> {
    // Each withAttribute result is reassigned, so every entry accumulates. The parameter map holds
    // only the key "article", so one attribute is added whose value is the article's raw map.
    var eventWithAttributes = this

    // Bleh, maybe this should be part of the common logging API
    analyticsParametersFromArticleFeedArticle(article).forEach {
        eventWithAttributes = eventWithAttributes.withAttribute(it.key, it.value)
    }

    // Wraps the event, which is already built, so the return type matches the asynchronous
    // overload.
    return Single.fromCallable { eventWithAttributes }
}

internal fun analyticsDataFromArticle(article: NewsArticleFeedArticle): Map<String, Any>? = article.rawValues

internal fun analyticsParametersFromArticleFeedArticle(article: NewsArticleFeedArticle): Map<String, Any> {
    val analyticsData = article.rawValues
    // A null raw map becomes an empty map, so the "article" entry is present whatever the article
    // holds.
    return mapOf("article" to (analyticsData ?: mapOf<String, Any>()))
}

/**
 * Parses the configuration's analyticsData string into a HashMap with Jackson. A null
 * configuration or any parse exception returns null instead of throwing.
 */
internal fun analyticsSectionDataFromTabConfig(configuration: TabConfiguration?): HashMap<*, *>? {
    if (configuration == null) {
        return null
    }

    val mapper = ObjectMapper()
    return try {
        mapper.readValue(configuration.analyticsData, HashMap::class.java)
    } catch (ex: Exception) {
        null
    }
}

internal fun articleEventWithName(
    eventName: String,
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean,
): Single<Event> {
    val event =
        Event
            .create(eventName)
            .withAttribute("Gesture", gesture.value)
            .withAttribute("NavigationSource", navigationSource.stringRepresentation().lowercase())
            .withAttribute("Section", section)
            .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
            .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
            .withAttribute("FreeArticlesForPeriod", freeArticlesForPeriod)
            .withAttribute("PaymeterConsumed", paymeterConsumed)

    // Only push-notification sources add their data, under the push_notification attribute.
    if (navigationSource is NavigationSource.PushNotification) {
        event.setAttribute("push_notification", navigationSource.data)
    }

    // The article's publisher ID and content hash drive the lookup that adds the "article"
    // attribute.
    return event.libraryEventWithArticleParameters(
        article.publisherId,
        article.contentHash,
    )
}

internal fun onArticlesViewClosed(
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean,
) {
    val event =
        articleEventWithName(
            "Article: closed",
            article,
            navigationSource,
            gesture,
            section,
            paymeterRemainingCount,
            paymeterConsumedCount,
            freeArticlesForPeriod,
            paymeterConsumed,
        )
    // write is passed the Single itself, not a resolved Event.
    fi.selbenix.maggio.library.event.LibraryAnalytics
        .write(event)
}

/**
 * An article of the meter was used to open the article.
 */
internal fun onArticlePaymeterConsumed(
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean,
) {
    // Differs from onArticlesViewClosed only in the event name.
    val event =
        articleEventWithName(
            "Article: paymeter consumed",
            article,
            navigationSource,
            gesture,
            section,
            paymeterRemainingCount,
            paymeterConsumedCount,
            freeArticlesForPeriod,
            paymeterConsumed,
        )
    fi.selbenix.maggio.library.event.LibraryAnalytics
        .write(event)
}
