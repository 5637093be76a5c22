package fi.selbenix.editions.internal

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener

/**
 * Hands the reader's events to the host's analytics listener; events it has no id for are dropped.
 */
internal class EventSink(private val listener: AnalyticsListener) : EventWriter {
    override fun write(event: Event) {
        val id = AnalyticsEventId.fromEventName(event.name) ?: return
        listener.onAnalyticsEvent(AnalyticsEvent(id, event.attributes?.toMap() ?: emptyMap()))
    }
}
