package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Writes events to the app's analytics.
 */
object LibraryAnalyticsEventLogger : EventWriter {
    override fun write(event: Event) {
        LibraryAnalytics.write(event)
    }
}

/**
 * Writes the reading events of the editions reader to the analytics; each page turn gives the
 * screen a new id.
 */
class EditionsScreenIdUpdatingAnalytics(private val eventWriter: EventWriter) : AnalyticsListener {
    private val screenIdCoordinator = ScreenIdCoordinator()

    override fun onAnalyticsEvent(event: AnalyticsEvent) {
        if (event.name == AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE) {
            screenIdCoordinator.onUserNavigatedToNewScreen()
        }
        if (event.name == AnalyticsEventId.EVENT_DID_START_READING) {
            ReviewPromptManager.configuredInstance?.tracker?.onIssueRead()
        }
        val libraryEvent = Event.create(event.name.eventName)
        for ((key, value) in event.parameters) {
            libraryEvent.setAttribute(key, value)
        }
        eventWriter.write(libraryEvent)
    }
}
