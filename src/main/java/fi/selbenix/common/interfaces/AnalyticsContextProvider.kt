package fi.selbenix.common.interfaces

/** Gives the attributes that describe the current analytics context (user, app, consent...). */
interface AnalyticsContextProvider {
    fun analyticsContext(): Map<String, Any>
}
