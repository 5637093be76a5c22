package fi.selbenix.common.interfaces

/** Adds values to the analytics context that later events carry. */
interface AnalyticsContextUpdater {
    fun update(values: Map<String, *>)
}
