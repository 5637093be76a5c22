package fi.selbenix.common.analytics

/** Where analytics events are written to. */
interface EventWriter {
    fun write(event: Event)
}
