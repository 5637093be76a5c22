package fi.selbenix.editions.reader.editions.analytics

import fi.selbenix.editions.reader.editions.Page

/**
 * Collects the page events the reader's pages report, for the analytics.
 */
class AnalyticsCollector(onPageDrawn: (Page) -> Unit) {
    /**
     * Called when the user types the first answer into a page's crossword.
     */
    val didStartFillingCrossword: (Page) -> Unit = onPageDrawn
}
