/*
 * Fans analytics calls out from one process-wide object to a list of event loggers set once
 * through configure, plus an optional second list tied to one activity id. Every public call
 * except configure, reset and the activity-logger setters goes through mapFunctionToLoggers, which
 * runs the configured list first and then the activity list. Session start and resume first notify
 * the session id coordinator, then the loggers. configure must come before logging; until then
 * each call logs a warning yet still reaches any activity loggers. reset clears all state so
 * configure can run again.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import io.reactivex.Single
import java.util.UUID

object LibraryAnalytics : EventWriter {

    /**
     * Only one activity's loggers are kept, and the UUID records which activity owns them, so a
     * removeActivityLoggers call from an older activity leaves a newer activity's list in place.
     */
    private var activityLoggers: Pair<UUID, List<LibraryEventLogger>>? = null
    private var analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator? = null
    private var screenIdCoordinator: ScreenIdCoordinator? = null
    private var eventLoggers: List<LibraryEventLogger>? = null

    fun write(single: Single<Event>) {
        // If producing the event fails, the error is logged as a warning and nothing is written;
        // on success the event takes the same path as write(event).
        single.subscribeBy(
            onError = { error ->
                Log.warn("Failed to create event: $error")
            },
            onSuccess = { event ->
                write(event)
            }
        )
    }

    override fun write(event: Event) {
        // Each written event gets a fresh random EventId; an event with no attributes map gets no
        // id but is still passed to the loggers.
        event.attributes?.put("EventId", UUID.randomUUID().toString())

        mapFunctionToLoggers { it.onEvent(event) }
    }

    fun addExternalAttributes(attributes: Map<String, Any>) {
        mapFunctionToLoggers { it.addExternalAttributes(attributes) }
    }

    fun configure(
        loggers: List<LibraryEventLogger>,
        analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator,
        screenIdCoordinator: ScreenIdCoordinator,
    ) {
        // A second configure is refused while loggers are set; call reset first to replace them.
        if (isEventLoggingConfigured()) {
            Log.error("Event logging has already been configured.")
            return
        }
        this.analyticsSessionIdCoordinator = analyticsSessionIdCoordinator
        this.screenIdCoordinator = screenIdCoordinator
        this.eventLoggers = loggers
    }

    fun endSession() {
        mapFunctionToLoggers { it.endSession() }
    }

    fun removeActivityLoggers(activityId: UUID) {
        if (activityLoggers?.first == activityId) activityLoggers = null
    }

    fun removeExternalAttribute(externalAttribute: String) {
        mapFunctionToLoggers { it.removeExternalAttribute(externalAttribute) }
    }

    fun reset() {
        activityLoggers = null
        eventLoggers = null
        analyticsSessionIdCoordinator = null
        screenIdCoordinator = null
    }

    fun resumeSession() {
        if (analyticsSessionIdCoordinator != null) {
            analyticsSessionIdCoordinator!!.onResumeSession()
        } else {
            Log.warn("Use configure before using this class")
        }

        mapFunctionToLoggers { it.resumeSession() }
    }

    fun setActivityLoggers(activityId: UUID, loggers: List<LibraryEventLogger>) {
        activityLoggers = activityId to loggers
    }

    fun setSignedIn(signedIn: Boolean) {
        mapFunctionToLoggers { it.setSignedIn(signedIn) }
    }

    fun startSession() {
        if (analyticsSessionIdCoordinator != null) {
            analyticsSessionIdCoordinator!!.onStartSession()
        } else {
            Log.warn("Use configure before using this class")
        }

        mapFunctionToLoggers { it.startSession() }
    }

    // Applies the function to the configured loggers and to the current activity's loggers, if any.
    private fun mapFunctionToLoggers(function: (LibraryEventLogger) -> Unit) {
        if (eventLoggers != null) {
            eventLoggers!!.map {
                function(it)
            }
        } else {
            Log.warn("No event loggers have been set!")
        }

        activityLoggers?.second?.let { loggers ->
            loggers.forEach {
                function(it)
            }
        }
    }

    private fun isEventLoggingConfigured() = eventLoggers != null
}
