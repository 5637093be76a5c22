/*
 * Listens to a library ViewPager and, whenever a page is selected, reports that section front to
 * screen tracking, analytics and the navigation events. It decides how the page was reached from
 * two things: the scroll states collected since the pager was last idle, and the swipe direction
 * worked out from successive page offsets. Section-open events are deduplicated through a
 * companion field, so an event equal to the last one posted, even by another writer instance, is
 * dropped.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onDidNavigateToAppTab
import fi.selbenix.maggio.library.event.onSectionFrontOpen
import fi.selbenix.maggio.library.model.TabConfigurationProvider

internal class LibraryViewPagerEventWriter(
        private val tabConfigurationProvider: TabConfigurationProvider) : ViewPager.OnPageChangeListener {

    /**
     * Holds the non-idle scroll states of the current gesture in the order they arrive; it is
     * cleared on idle and after each selection.
     */
    private val stateChangeList = mutableListOf<Int>()
    private var previousOffset: Float = 0.0f
    /**
     * Keeps the last direction seen, because onPageSelected reads it after scrolling has already
     * reported it.
     */
    private var swipeType = Gesture.NONE

    private val previousAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker?
        get() = Provider.async?.previousScreenAnalyticsDataTracker

    private val screenTracker: ScreenTracker = Provider.static.screenTracker

    companion object {
        /**
         * Shared by all writers; data-class equality compares gesture, tab, section name and
         * analytics data, so a repeat of the same tab opened by a different gesture is still
         * posted.
         */
        private var lastUniqueSectionFrontOpenEventInfo: SectionFrontOpenEventInfo? = null
    }

    data class SectionFrontOpenEventInfo (
            val gesture: Gesture,
            val tabIdentifier: String,
            val sectionName: String,
            val analyticsData: String?
    )

    private fun postOnSectionFrontOpen(eventTokenInfo: SectionFrontOpenEventInfo) {
        if (eventTokenInfo != lastUniqueSectionFrontOpenEventInfo) {
            lastUniqueSectionFrontOpenEventInfo = eventTokenInfo

            eventTokenInfo.run {
                onSectionFrontOpen(
                        gesture = gesture,
                        tabIdentifier = tabIdentifier,
                        sectionName = sectionName,
                        analyticsData = analyticsData)
            }
        }
    }

    /*
        ViewPager.onPageScrollStateChanged cb gets called for a single scroll gesture twice.
        And first one is from ViewPager.SCROLL_STATE_DRAGGING, then ViewPager.SCROLL_STATE_SETTLING.
        We need an array accumulating the scrollStates.
    */
    override fun onPageScrollStateChanged(state: Int) {
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            stateChangeList.add(state)
        } else {
            stateChangeList.clear()
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // An offset of zero leaves the direction unchanged; e.g. offsets 0.2 then 0.5 give
        // LEFT_SWIPE, and 0.5 then 0.3 give RIGHT_SWIPE.
        if (positionOffset > 0.0f) {
            if (previousOffset < positionOffset) {
                swipeType = Gesture.LEFT_SWIPE
            } else {
                swipeType = Gesture.RIGHT_SWIPE
            }
        }
        previousOffset = positionOffset
    }

    override fun onPageSelected(position: Int) {
        val finalList = tabConfigurationProvider.currentTabConfigurations
        // Positions outside the current configurations, or no configurations at all, produce no
        // tracking or events.
        if (finalList == null || finalList.size <= position) {
            return
        }

        val currentTab = finalList[position]
        val tabIdentifier: String = currentTab.identifier
        // A tab without a name is skipped entirely, including screen tracking and
        // onDidNavigateToAppTab.
        val sectionName = currentTab.name ?: return
        val analyticsData = currentTab.analyticsData

        screenTracker.currentScreenChanged("FrontSectionPageSelected@$tabIdentifier@$position")

        previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(analyticsData)
        previousAnalyticsDataTracker?.setCurrentSectionFrontAnalyticsData(analyticsData)

        // No scroll state since idle means the page changed without scrolling, so Gesture.NONE is
        // posted.
        if (stateChangeList.isEmpty()) {
            postOnSectionFrontOpen(SectionFrontOpenEventInfo(Gesture.NONE, tabIdentifier, sectionName, analyticsData))
        } else if (stateChangeList.size == 1) {
            // A lone SETTLING, with no drag before it, is counted as a tap; a lone DRAGGING posts
            // nothing.
            if (stateChangeList[0] != ViewPager.SCROLL_STATE_SETTLING) {
                //ignore the dragging mode
            } else {
                postOnSectionFrontOpen(SectionFrontOpenEventInfo(Gesture.TAP, tabIdentifier, sectionName, analyticsData))
            }
        } else if (stateChangeList.size == 2
                && stateChangeList.first() == ViewPager.SCROLL_STATE_DRAGGING
                && stateChangeList[1] == ViewPager.SCROLL_STATE_SETTLING) {
            postOnSectionFrontOpen(SectionFrontOpenEventInfo(swipeType, tabIdentifier, sectionName, analyticsData))
        }

        // Sent for every named, in-range page, whether or not a section-open event was posted.
        onDidNavigateToAppTab(tabIdentifier)

        // Clearing here means the next selection is judged only by states reported after this one.
        stateChangeList.clear()
    }
}
