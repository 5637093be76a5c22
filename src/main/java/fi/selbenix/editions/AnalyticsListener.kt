/*
 * Defines how the reader reports events to a host: each event carries an AnalyticsEventId and a
 * parameter map, and the id can be found again from the plain event name.
 */
package fi.selbenix.editions

/**
 * Receives the reading events of the editions reader.
 */
interface AnalyticsListener {
    fun onAnalyticsEvent(event: AnalyticsEvent)
}

data class AnalyticsEvent(val name: AnalyticsEventId, val parameters: Map<String, Any?>)

enum class AnalyticsEventId(val eventName: String) {
    EVENT_DID_START_READING("Did start reading"),
    EVENT_DID_DESTROY_READING_ACTIVITY("Did end reading"),
    EVENT_DID_NAVIGATE_TO_PAGE("Did navigate to page"),
    EVENT_DID_NAVIGATE_TO_THUMBNAIL_GRID("Did navigate to thumbnail grid"),
    EVENT_DID_OPEN_TOC("Did open table of contents"),
    EVENT_DID_CLOSE_TOC("Did close table of contents"),
    EVENT_DID_ROTATE("Did rotate"),
    EVENT_DID_CLICK_LINK("Did click link"),
    EVENT_DID_START_FILLING_CROSSWORD("Did start filling crossword"),
    ;

    companion object {
        /**
         * Linear search for an exact, case-sensitive name match; a null or unknown name gives
         * null, so the caller can drop that event.
         */
        fun fromEventName(name: String?): AnalyticsEventId? = entries.firstOrNull { it.eventName == name }
    }
}
