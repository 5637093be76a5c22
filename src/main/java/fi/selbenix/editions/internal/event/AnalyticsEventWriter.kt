/*
 * Builds each event from the issue's id, title and product, adds the attributes of the call, and
 * writes the event to one EventWriter. The only shared state is a single pending page view with
 * its start time. Page navigation, thumbnail-grid navigation and activity destroy each flush it
 * first, so at most one page view is held at a time. Holding and flushing happen under the
 * instance's monitor, because logPendingEvents is public.
 */
package fi.selbenix.editions.internal.event

import android.app.Activity
import android.os.SystemClock
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.reader.AnalyticsListener

/**
 * Turns the reader's callbacks into analytics events. With includePageviewDuration a page view is
 * held back until the reader leaves the page, and then written with the seconds spent on it;
 * logPendingEvents writes a held page view at once, e.g. when the app goes to the background.
 */
internal class AnalyticsEventWriter(
    private val includePageviewDuration: Boolean,
    private val writer: EventWriter,
) : AnalyticsListener {
    /**
     * Non-null only while includePageviewDuration is on and a page view is waiting for its
     * duration.
     */
    private var pendingPageView: Event? = null
    /**
     * Time from elapsedRealtime, in ms, when the pending view began. This clock is monotonic, so
     * changing the wall clock does not skew durations.
     */
    private var pendingPageViewStart = 0L

    @Synchronized
    fun logPendingEvents() {
        // Clearing the field before writing keeps the same page view from being written twice.
        val event = pendingPageView ?: return
        pendingPageView = null
        // Duration in fractional seconds: a view held from 1000 to 13500 ms gives 12.5.
        event.setAttribute(PAGE_VIEW_DURATION, (SystemClock.elapsedRealtime() - pendingPageViewStart) / 1000.0)
        writer.write(event)
    }

    override fun onDidStartReading(analyticsInfo: AnalyticsListener.AnalyticsInfo) {
        write(event(AnalyticsEventId.EVENT_DID_START_READING, analyticsInfo))
    }

    override fun onIssueReadingActivityDestroy(analyticsInfo: AnalyticsListener.AnalyticsInfo) {
        // Flushes the page being read, so its duration goes out before the end-of-reading event.
        logPendingEvents()
        write(event(AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY, analyticsInfo))
    }

    override fun onOpenedTOC(analyticsInfo: AnalyticsListener.AnalyticsInfo, orientation: String) {
        write(event(AnalyticsEventId.EVENT_DID_OPEN_TOC, analyticsInfo).withAttribute(ORIENTATION, orientation))
    }

    override fun onClosedTOC(analyticsInfo: AnalyticsListener.AnalyticsInfo, orientation: String) {
        write(event(AnalyticsEventId.EVENT_DID_CLOSE_TOC, analyticsInfo).withAttribute(ORIENTATION, orientation))
    }

    override fun onRotated(analyticsInfo: AnalyticsListener.AnalyticsInfo, orientation: String) {
        write(event(AnalyticsEventId.EVENT_DID_ROTATE, analyticsInfo).withAttribute(ORIENTATION, orientation))
    }

    override fun onNavigatedToThumbnailGrid(analyticsInfo: AnalyticsListener.AnalyticsInfo, gesture: String, orientation: String) {
        // Going to the grid ends the current page view, so the held page view is written first.
        logPendingEvents()
        write(
            event(AnalyticsEventId.EVENT_DID_NAVIGATE_TO_THUMBNAIL_GRID, analyticsInfo)
                .withAttribute(GESTURE, gesture)
                .withAttribute(ORIENTATION, orientation),
        )
    }

    override fun onNavigatedToPage(
        activity: Activity,
        analyticsInfo: AnalyticsListener.AnalyticsInfo,
        spreadIndex: Int,
        pageIndex: Int,
        totalPages: Int,
        pageId: String,
        pageTitle: String?,
        pageKicker: String?,
        pageAnalyticsId: String?,
        gesture: String,
        orientation: String,
    ) {
        val event = event(AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE, analyticsInfo)
            .withAttribute("IssueSpreadIndex", spreadIndex.toString())
            .withAttribute("IssuePageNumber", (pageIndex + 1).toString())
            .withAttribute("IssuePageCount", totalPages.toString())
            .withAttribute("IssuePageId", pageId)
            .withAttribute("IssuePageTitle", pageTitle)
            .withAttribute("IssuePageKicker", pageKicker)
            .withAttribute("IssuePageAnalyticsId", pageAnalyticsId)
            .withAttribute(GESTURE, gesture)
            .withAttribute(ORIENTATION, orientation)
        // The flush and the replacement share one lock, so a concurrent logPendingEvents cannot
        // interleave with them. Calling the synchronized logPendingEvents here is fine, because
        // the monitor is reentrant.
        synchronized(this) {
            logPendingEvents()
            if (includePageviewDuration) {
                pendingPageView = event
                pendingPageViewStart = SystemClock.elapsedRealtime()
                // The held view is written later by logPendingEvents, not here.
                return
            }
        }
        // Without duration tracking, the event is written at once and outside the lock.
        write(event)
    }

    override fun onLinkClicked(analyticsInfo: AnalyticsListener.AnalyticsInfo, source: String, url: String) {
        write(event(AnalyticsEventId.EVENT_DID_CLICK_LINK, analyticsInfo).withAttribute("LinkSource", source).withAttribute("LinkUrl", url))
    }

    override fun onDidStartFillingCrossword(
        analyticsInfo: AnalyticsListener.AnalyticsInfo,
        pageIndex: Int,
        contentIndex: Int,
        pageTitle: String?,
        pageKicker: String?,
        pageAnalyticsId: String?,
        orientation: String,
    ) {
        write(
            event(AnalyticsEventId.EVENT_DID_START_FILLING_CROSSWORD, analyticsInfo)
                .withAttribute("IssuePageNumber", (contentIndex + 1).toString())
                .withAttribute("IssueSpreadIndex", pageIndex.toString())
                .withAttribute("IssuePageTitle", pageTitle)
                .withAttribute("IssuePageKicker", pageKicker)
                .withAttribute("IssuePageAnalyticsId", pageAnalyticsId)
                .withAttribute(ORIENTATION, orientation),
        )
    }

    private fun write(event: Event) = writer.write(event)

    /**
     * Common attributes every event starts with; each caller chains its own attributes on after
     * these.
     */
    private fun event(id: AnalyticsEventId, info: AnalyticsListener.AnalyticsInfo): Event =
        Event.create(id.eventName)
            .withAttribute("IssueGuid", info.getIssueID())
            .withAttribute("IssueTitle", info.getIssueTitle())
            .withAttribute("ProductName", info.getProductName())
            .withAttribute("ProductTag", info.getProductTag())

    private companion object {
        const val ORIENTATION = "Orientation"
        const val GESTURE = "Gesture"
        const val PAGE_VIEW_DURATION = "PageViewDuration"
    }
}
