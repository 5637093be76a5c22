/*
 * Turns push notification actions into named analytics events with attributes, written straight to
 * LibraryAnalytics when each function is called: a tap, the master switch, a topic toggle and the
 * subscription status.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * The article a tapped push notification opened.
 */
data class PushArticleTapInfo(
    val articleId: String,
    val articleOpenSuccess: Boolean,
    val alertDescriptionData: Map<String, String>,
)

/**
 * A null tapInfo still writes the event, only without article attributes; the title is added only
 * when the alert data has a "title" key.
 */
fun userDidTapAPushNotification(tapInfo: PushArticleTapInfo?) {
    val event = Event.create("Did Tap Push Notification")
    if (tapInfo != null) {
        event.setAttribute("ArticleId", tapInfo.articleId)
        event.setAttribute("ArticleOpened", tapInfo.articleOpenSuccess)
        tapInfo.alertDescriptionData["title"]?.let { event.setAttribute("NotificationTitle", it) }
    }
    LibraryAnalytics.write(event)
}

fun onMasterSwitchChange(enabled: Boolean) {
    LibraryAnalytics.write(Event.create("Did Change Push Notifications").withAttribute("Enabled", enabled))
}

fun onTopicDidChangeSelection(identifier: String, enabled: Boolean) {
    LibraryAnalytics.write(
        Event.create("Did Change Push Notification Topic").withAttribute("Topic", identifier).withAttribute("Enabled", enabled),
    )
}

fun sendNotificationsSubscriptionStatus(token: String, topics: Array<String>) {
    // Topics are joined with commas and no spaces, so ["a", "b"] becomes "a,b" and an empty array
    // gives an empty string.
    LibraryAnalytics.write(
        Event.create("Push Notification Subscription Status")
            .withAttribute("PushToken", token)
            .withAttribute("Topics", topics.joinToString(",")),
    )
}
