/*
 * Wraps an issue for display as page and spread models and lets slot ad spreads be inserted
 * between the issue's spreads. The constructor and addSlotInfos both end with reindex, so spread
 * indexes and the page each slot ad follows match the current list. It also sizes a thumbnail grid
 * cell from the display environment and the first page's proportions.
 */
package fi.selbenix.editions.reader.model.view

import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.Log
import fi.selbenix.common.Orientation
import fi.selbenix.editions.reader.model.Article
import fi.selbenix.editions.reader.model.Issue
import fi.selbenix.editions.reader.model.IssueFileSource
import fi.selbenix.editions.reader.model.Page
import fi.selbenix.editions.reader.model.Size
import fi.selbenix.editions.reader.model.SlotAdInfo
import java.io.File

/**
 * An issue as the reader shows it: its spreads, with any slot ad spreads put in between.
 */
class IssueViewModel(val issue: Issue) {
    /**
     * Built in the issue's page order; lookups by a page's indexInIssue assume that order matches
     * those indexes.
     */
    private val pages: List<PageViewModel> = issue.pages.map { PageViewModel(it, null) }

    /**
     * Only the spread at index 0 is marked as the cover, which decides its left and right page.
     */
    var spreads: List<SpreadViewModel> = issue.spreads.map { spread ->
        SpreadViewModel(spread, spread.pages.map { pages[it.indexInIssue] }, spread.indexInIssue == 0)
    }
        private set

    init {
        reindex()
    }

    val ID: String get() = issue.id

    val guid: String get() = issue.id

    val title: String get() = issue.title

    val productName: String get() = issue.productName

    val productTag: String get() = issue.productTag

    val adSlotName: String? get() = issue.adSlotName

    val issueFileSource: IssueFileSource? get() = issue.issueFileSource

    val adsContainerPath: File get() = issue.adsContainerPath

    val articlesForToc: List<Article> get() = issue.articles

    fun getPage(index: Int): PageViewModel = pages[index]

    fun getPage(page: Page): PageViewModel = pages[page.indexInIssue]

    fun pageCount(): Int = pages.size

    fun getSpread(index: Int): SpreadViewModel = spreads[index]

    fun spreadCount(): Int = spreads.size

    fun supportsPortrait(): Boolean = issue.supportsPortrait()

    fun supportsLandscape(): Boolean = issue.supportsLandscape()

    fun usesSpreadLayout(): Boolean = issue.usesSpreadLayout()

    /**
     * Puts each slot ad in a spread of its own before the spread at its position.
     */
    fun addSlotInfos(infos: List<SlotAdInfo>) {
        val result = spreads.toMutableList()
        // Descending order keeps the remaining positions valid: for ads at 2 and 5, inserting at 5
        // first leaves index 2 untouched. Ads sharing a position end up in reverse of their list
        // order.
        infos.sortedByDescending { it.position }.forEach { info ->
            val position = info.position.coerceIn(0, result.size)
            result.add(position, SpreadViewModel(null, listOf(PageViewModel(null, info.flight)), false))
        }
        spreads = result
        reindex()
    }

    /**
     * Ends the slot ad flights of this presentation, so they are not counted as shown again.
     */
    fun invalidateSlotAdFlights() {
        spreads.filter { it.isSlotAdSpread }.mapNotNull { it.firstPage.slotAdFlight }.forEach { flight ->
            try {
                // Looks up the declared method by name, makes it accessible and calls it without
                // arguments; a failure for one flight is logged and the others still run.
                SlotAdFlight::class.java.getDeclaredMethod("invalidate").apply { isAccessible = true }.invoke(flight)
            } catch (e: Exception) {
                Log.error(e)
            }
        }
    }

    /**
     * The size of one cell of the thumbnail grid: a spread of two pages in a column of the grid.
     */
    fun sizeOfGridThumbnailInOrientation(orientation: Orientation): Size {
        val environment = Issue.getDisplayEnvironment()
        val screenWidth = when {
            environment == null -> DEFAULT_SCREEN_WIDTH
            orientation == Orientation.LANDSCAPE -> environment.screenWidthLandscape
            else -> environment.screenWidthPortrait
        }
        val columns = if (orientation == Orientation.LANDSCAPE) Issue.GRID_PORTRAIT_COLUMNS + 1 else Issue.GRID_PORTRAIT_COLUMNS
        val cellWidth = ((screenWidth - (columns + 1) * Issue.GRID_CELL_SPACING) / columns).toFloat()
        val pageSize = issue.pages[0].getPageOrientation(orientation).pageSize
        // Each page takes half the cell width and keeps its aspect ratio: a 300-wide cell with
        // 1000x1500 pages gives 150 × 1.5 = 225 high.
        return Size(cellWidth, Math.round(cellWidth / 2 * pageSize.height / pageSize.width).toFloat())
    }

    private fun reindex() {
        var pageBefore = 0
        spreads.forEachIndexed { index, spread ->
            spread.mIndexInIssue = index
            if (spread.isSlotAdSpread) {
                // A slot ad stands after the last page of the nearest regular spread before it, or
                // page 0 when there is none: with spreads cover, 1-2, ad, 3-4, the ad gets 2.
                spread.mIndexOfPageBeforeSlotAd = pageBefore
            } else {
                pageBefore = spread.lastPage.indexInIssue
            }
        }
    }

    private companion object {
        const val DEFAULT_SCREEN_WIDTH = 1080
    }
}
