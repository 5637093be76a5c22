package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener

/**
 * Used when the host gives no analytics listener; drops every event.
 */
internal class DummyListener : AnalyticsListener {
    override fun onAnalyticsEvent(event: AnalyticsEvent) = Unit
}

/**
 * Sends events to the appconfig's HTTP analytics.
 */
internal class HttpEventLoggerWrapper(private val logger: HttpEventLogger) : EventWriter {
    override fun write(event: Event) {
        logger.onEvent(event)
    }
}

/**
 * Sends each event to every writer.
 */
internal class MultiEventWriter(private val writers: Set<EventWriter>) : EventWriter {
    override fun write(event: Event) {
        writers.forEach { it.write(event) }
    }
}
