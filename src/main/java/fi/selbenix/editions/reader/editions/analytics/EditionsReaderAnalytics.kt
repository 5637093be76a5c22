/*
 * Turns reader events into calls on an AnalyticsListener, tagging each call with the same edition
 * details. One analyticsInfo object, built per instance, reads id, title, product name and tag
 * from the edition and goes along with every listener call. didBeginReading and didEndReading
 * report the start and end of reading, and handleEvent reports each event in between. handleEvent
 * is the only method that looks at pages, indexing edition.pages by the event's content index.
 */
package fi.selbenix.editions.reader.editions.analytics

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.AnalyticsListener
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.Page

/**
 * The activity is passed on only with page navigation, and the edition supplies both the issue
 * details and the page list.
 */
class EditionsReaderAnalytics(
    private val activity: Activity,
    private val edition: LegacyEdition,
    private val analyticsListener: AnalyticsListener,
) {
    /**
     * Each getter reads the edition property when the listener calls it, so no values are copied
     * into this object at construction.
     */
    private val analyticsInfo = object : AnalyticsListener.AnalyticsInfo {

        override fun getIssueID(): String {
            return edition.id
        }

        override fun getIssueTitle(): String {
            return edition.title
        }

        override fun getProductName(): String {
            return edition.productName
        }

        override fun getProductTag(): String {
            return edition.productTag
        }
    }

    /**
     * Hands the listener the shared analyticsInfo, which is the same object later events carry.
     */
    fun didBeginReading() {
        analyticsListener.onDidStartReading(analyticsInfo)
    }

    /**
     * Ending reading is reported through the listener's activity-destroy callback, with the same
     * issue details as the start.
     */
    fun didEndReading() {
        analyticsListener.onIssueReadingActivityDestroy(analyticsInfo)
    }

    /**
     * Every event is logged before dispatch, including the one that is then dropped.
     */
    fun handleEvent(event: EditionsReaderEvent) {
        Log.info("Event: $event")
        when (event) {
            // Leaving the grid view is logged above but sends nothing to the listener.
            EditionsReaderEvent.DidNavigateFromPageGridView -> return
            is EditionsReaderEvent.DidNavigateToPage -> {
                // Pages without a content index are not reported
                val pageIndex = event.contentIndex ?: return

                // The content index, not the spread index, selects the page, so contentIndex
                // must lie in 0 until pages.size. For example, event.pageIndex 3 with
                // contentIndex 5 reports spreadIndex 3 and pageIndex 5, out of totalPages.
                val pageItem = edition.pages[pageIndex]
                // Gesture and orientation go to the listener as their description strings, and the
                // page id is converted to a string.
                analyticsListener.onNavigatedToPage(
                    activity = activity,
                    analyticsInfo = analyticsInfo,
                    spreadIndex = event.pageIndex,
                    pageIndex = pageIndex,
                    totalPages = edition.pages.size,
                    pageId = pageItem.id.toString(),
                    pageTitle = pageItem.title,
                    pageKicker = pageItem.kicker,
                    pageAnalyticsId = pageItem.analyticsId,
                    gesture = event.gesture.description,
                    orientation = event.orientation.description,
                )
            }
            is EditionsReaderEvent.DidNavigateToGridView ->
                analyticsListener.onNavigatedToThumbnailGrid(
                    analyticsInfo = analyticsInfo,
                    gesture = event.gesture.description,
                    orientation = event.orientation.description,
                )
            is EditionsReaderEvent.DidNavigateToSpread -> TODO()
            is EditionsReaderEvent.DidOpenLink -> analyticsListener.onLinkClicked(
                analyticsInfo = analyticsInfo,
                source = "todo",
                url = event.link.url.toString(),
            )
            is EditionsReaderEvent.DidOpenTOCList -> analyticsListener.onOpenedTOC(
                analyticsInfo = analyticsInfo,
                orientation = event.orientation.description,
            )
            is EditionsReaderEvent.DidCloseTOCList -> analyticsListener.onClosedTOC(
                analyticsInfo = analyticsInfo,
                orientation = event.orientation.description,
            )
            is EditionsReaderEvent.DidRotateToOrientation -> analyticsListener.onRotated(
                analyticsInfo = analyticsInfo,
                orientation = event.orientation.description,
            )
            is EditionsReaderEvent.DidStartFillingCrossword -> {
                // Here contentIndex is not nullable and indexes pages directly, so every
                // crossword event must carry an index inside the page list.
                val page: Page = edition.pages[event.contentIndex]
                // Unlike page navigation, this call sends no activity, page id or page count, only
                // the two indices and the page's title, kicker and analytics id.
                analyticsListener.onDidStartFillingCrossword(
                    analyticsInfo = analyticsInfo,
                    pageIndex = event.pageIndex,
                    contentIndex = event.contentIndex,
                    pageTitle = page.title,
                    pageKicker = page.kicker,
                    pageAnalyticsId = page.analyticsId,
                    orientation = event.orientation.description,
                )
            }
            EditionsReaderEvent.HtmlOverlayEvent -> TODO()
        }
    }
}
