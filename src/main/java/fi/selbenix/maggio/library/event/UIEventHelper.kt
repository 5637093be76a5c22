/*
 * Top-level helpers that each build an analytics Event from a fixed name plus caller-supplied
 * attributes and hand it to LibraryAnalytics.write. Some helpers enrich the event with article or
 * publisher parameters through libraryEventWithArticleParameters. For an article, that enrichment
 * returns a Single<Event>, so write receives a deferred event. None of the helpers keep state of
 * their own. The exception is the first-launch helper, which keeps a flag in the SharedPreferences
 * the caller passes in.
 */
package fi.selbenix.maggio.library.event

import android.content.SharedPreferences
import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters
import io.reactivex.Single

private const val SHARE_SHEET_OPEN_EVENT = "Share sheet: open"

private const val SHARE_SHEET_SHARE_ARTICLE_EVENT = "Share sheet: share article"

private const val DID_NAVIGATE_TO_APP_TAB = "Did navigate to app tab"

private const val SETTINGS_EXTERNAL_LINK_TAPPED_EVENT = "Settings: external link tapped"

private const val ARTICLE_EXTERNAL_LINK_OPENED = "Article: external link opened"

private const val ATTRIBUTE_SHARING_SERVICE = "SharingService"

private const val ATTRIBUTE_TAB_IDENTIFIER = "TabIdentifier"

private const val ATTRIBUTE_GESTURE = "Gesture"

private const val ATTRIBUTE_SECTION = "Section"

/**
 * Article enrichment yields a Single rather than a plain Event, so the event is written through
 * the Single overload of LibraryAnalytics.write.
 */
fun onShareSheetOpen(article: NewsArticleFeedArticle) {
    val event = Event.create(SHARE_SHEET_OPEN_EVENT)
    val single: Single<Event> = event.libraryEventWithArticleParameters(article)
    LibraryAnalytics.write(single)
}

fun onArticleShared(sharingService: String, article: NewsArticleFeedArticle?) {
    // The sharing service attribute is set before the branch, so both variants carry it. A null
    // article writes the event without article parameters.
    var event = Event.create(SHARE_SHEET_SHARE_ARTICLE_EVENT)
    event = event.withAttribute(ATTRIBUTE_SHARING_SERVICE, sharingService)

    if (article != null) {
        LibraryAnalytics.write(event.libraryEventWithArticleParameters(article))
        return
    }

    LibraryAnalytics.write(event)
}

fun onDidNavigateToAppTab(tabIdentifier: String) {
    val event = Event.create(DID_NAVIGATE_TO_APP_TAB).withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier)
    LibraryAnalytics.write(event)
}

fun onSettingsExternalLinkTapped(url: String) {
    val event = Event.create(SETTINGS_EXTERNAL_LINK_TAPPED_EVENT).withAttribute("URL", url)
    LibraryAnalytics.write(event)
}

/**
 * The URL attribute is added first, and the publisher parameters come from the (publisherId,
 * publisherName) overload. A null publisherName is passed through as is.
 */
fun onLinkClickedFromArticle(url: String, publisherId: String, publisherName: String?) {
    val event = Event.create(ARTICLE_EXTERNAL_LINK_OPENED)
        .withAttribute("URL", url)
        .libraryEventWithArticleParameters(publisherId, publisherName)
    LibraryAnalytics.write(event)
}

fun onSectionFrontOpen(gesture: Gesture, tabIdentifier: String, sectionName: String, analyticsData: String?) {
    var event = Event
        .create("Section front: open")
        .withAttribute(ATTRIBUTE_GESTURE, gesture.value)
        .withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier)
        .withAttribute(ATTRIBUTE_SECTION, sectionName)

    // analyticsData is read as a JSON object. Each String key becomes a prefixed attribute, so
    // {"id":5} adds "section.analytics_data.id" = 5. Non-String keys are skipped. If readValue
    // throws, the exception leaves this function before anything is written.
    if (analyticsData != null) {
        val parameters = ObjectMapper().readValue(analyticsData, HashMap::class.java)
        if (parameters != null) {
            val entries = parameters.entries
            for ((key, value) in entries) {
                if (key is String) {
                    event = event.withAttribute("section.analytics_data.$key", value)
                }
            }
        }
    }

    LibraryAnalytics.write(event)
}

/**
 * Only the presence of the key is checked, not its stored value. The event is written first and
 * the flag stored afterwards, so later calls find the key and write nothing.
 */
fun registerFirstLaunchIfNeeded(sharedPreferences: SharedPreferences) {
    val key = "First launch"

    if (!sharedPreferences.contains(key)) {
        val event = Event.create(key)
        LibraryAnalytics.write(event)

        val editor = sharedPreferences.edit()
        editor.putBoolean(key, true)
        editor.apply()
    }
}
