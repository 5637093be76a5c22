package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.ui.ScreenTracker
import java.util.UUID

/**
 * Gives the analytics events the id of the current app session: a new one for each session, kept
 * when the session resumes.
 */
class AnalyticsSessionIdCoordinator {
    private var sessionId: String? = null

    fun onStartSession() {
        sessionId = UUID.randomUUID().toString()
        publish()
    }

    fun onResumeSession() {
        if (sessionId == null) sessionId = UUID.randomUUID().toString()
        publish()
    }

    private fun publish() {
        sessionId?.let { LibraryAnalytics.addExternalAttributes(mapOf("SessionIdentifier" to it)) }
    }
}

/**
 * Gives the analytics events the id of the screen the user is on: a new one on each navigation.
 */
class ScreenIdCoordinator : ScreenTracker.ScreenTrackerListener {
    override fun onUserNavigatedToNewScreen() {
        LibraryAnalytics.addExternalAttributes(mapOf("ScreenIdentifier" to UUID.randomUUID().toString()))
    }
}

/**
 * Remembers the analytics data of the screen the user came from, for the events of the next one.
 */
class PreviousScreenAnalyticsDataTracker(private val libraryAnalytics: LibraryAnalytics) {
    private var currentScreenAnalyticsData: String? = null

    var currentSectionFrontAnalyticsData: String? = null
        private set

    fun userDidNavigateToScreenWithAnalyticsData(analyticsData: String?) {
        val previous = currentScreenAnalyticsData
        currentScreenAnalyticsData = analyticsData
        if (previous != null) {
            libraryAnalytics.addExternalAttributes(mapOf("PreviousScreenAnalyticsData" to previous))
        } else {
            libraryAnalytics.removeExternalAttribute("PreviousScreenAnalyticsData")
        }
    }

    fun setCurrentSectionFrontAnalyticsData(analyticsData: String?) {
        currentSectionFrontAnalyticsData = analyticsData
    }
}
