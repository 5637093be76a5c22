/*
 * Declares the callbacks a host implements to receive reading analytics for a presented issue.
 * Each call carries an AnalyticsInfo that identifies the issue, plus details of the event.
 * EditionsReader's IssuePresentationInfo passes each event on to every registered listener and
 * replaces the incoming info with its own.
 */
package fi.selbenix.editions.reader

import android.app.Activity

/**
 * Reading events of one presented issue. Orientation and gesture values are the plain words the
 * reader uses, e.g. "portrait" and "tap".
 */
interface AnalyticsListener {
    /**
     * Identifies the issue in every event, and only the product tag may be null.
     */
    interface AnalyticsInfo {
        fun getIssueID(): String

        fun getIssueTitle(): String

        fun getProductName(): String

        fun getProductTag(): String?
    }

    fun onDidStartReading(analyticsInfo: AnalyticsInfo)

    fun onIssueReadingActivityDestroy(analyticsInfo: AnalyticsInfo)

    fun onOpenedTOC(analyticsInfo: AnalyticsInfo, orientation: String)

    fun onClosedTOC(analyticsInfo: AnalyticsInfo, orientation: String)

    fun onRotated(analyticsInfo: AnalyticsInfo, orientation: String)

    fun onNavigatedToThumbnailGrid(analyticsInfo: AnalyticsInfo, gesture: String, orientation: String)

    /**
     * This is the only callback that also receives the Activity, and the page title, kicker and
     * analytics id may be null.
     */
    fun onNavigatedToPage(
        activity: Activity,
        analyticsInfo: AnalyticsInfo,
        spreadIndex: Int,
        pageIndex: Int,
        totalPages: Int,
        pageId: String,
        pageTitle: String?,
        pageKicker: String?,
        pageAnalyticsId: String?,
        gesture: String,
        orientation: String,
    )

    fun onLinkClicked(analyticsInfo: AnalyticsInfo, source: String, url: String)

    fun onDidStartFillingCrossword(
        analyticsInfo: AnalyticsInfo,
        pageIndex: Int,
        contentIndex: Int,
        pageTitle: String?,
        pageKicker: String?,
        pageAnalyticsId: String?,
        orientation: String,
    )
}
