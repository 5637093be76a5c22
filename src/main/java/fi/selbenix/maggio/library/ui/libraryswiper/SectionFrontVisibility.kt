package fi.selbenix.maggio.library.ui.libraryswiper

import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * Which section fronts (by feed URL) are on screen, as the tab swipers report them. The feeds of
 * visible fronts are kept up to date first.
 */
class SectionFrontVisibilityTracker {
    private val visibleFronts = mutableMapOf<SectionFrontSelectionReporter, String>()

    @Synchronized
    fun setVisibleSectionFront(reporter: SectionFrontSelectionReporter, url: String?) {
        if (url == null) visibleFronts.remove(reporter) else visibleFronts[reporter] = url
    }

    @Synchronized
    fun isSectionFrontVisible(url: String): Boolean = visibleFronts.containsValue(url)
}

/**
 * Reports the section front that a tab swiper shows to the tracker: the selected tab's feed while
 * the swiper is visible.
 */
class SectionFrontSelectionReporter(
    private val tabs: List<String>,
    private val tracker: SectionFrontVisibilityTracker,
) {
    private var tabConfigurations: Array<TabConfiguration> = emptyArray()
    private var selectedTab = 0
    private var swiperIsVisible = false

    fun setSelectedTab(position: Int) {
        selectedTab = position
        report()
    }

    fun setSwiperIsVisible(visible: Boolean) {
        swiperIsVisible = visible
        report()
    }

    fun setTabConfigurations(configurations: Array<TabConfiguration>) {
        tabConfigurations = configurations
        report()
    }

    private fun report() {
        val url = if (swiperIsVisible) tabConfigurations.getOrNull(selectedTab)?.newsFeedConfig?.url else null
        tracker.setVisibleSectionFront(this, url)
    }
}
