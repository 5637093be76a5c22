package fi.selbenix.maggio.library.n3k

import kotlin.math.max

/**
 * Puts sized items into rows and columns: items fill the screen's columns left to right, an item
 * that does not fit in what is left of its row starts a new row, and titles and banner ads always
 * start one. A carousel keeps all its items in one row, which nothing else joins. Sticky items take
 * no place in the grid.
 */
class ColumnPositionCalculator(private val screenLayouter: ScreenLayouter) {
    fun position(items: List<SizedItem>): List<ColumnPositionedItem> {
        val columnCount = max(1, screenLayouter.numberOfColumns)
        var row = -1
        // Columns taken in the current row; a full row makes the next item start a new one.
        var usedColumns = columnCount
        var rowIsCarousel = false

        return items.map { item ->
            val styling = item.displayItem as? DisplayItem.Styling
            val sticky = styling?.sticky
            if (sticky != null) {
                return@map ColumnPositionedItem(item, item.displayItem, false, false, true, 0, max(row, 0), sticky)
            }
            val span = styling?.columnSpan?.takeIf { it in 1..columnCount } ?: columnCount
            val continuesCarousel = item.isInsideCarousel && !item.isFirstInGroup && rowIsCarousel
            val startsNewRow = !continuesCarousel && (
                usedColumns + span > columnCount ||
                    item.isInsideCarousel ||
                    item !is SizedItem.Article ||
                    rowIsCarousel
                )
            if (startsNewRow) {
                row += 1
                usedColumns = 0
                rowIsCarousel = item.isInsideCarousel
            }
            val column = if (rowIsCarousel) 0 else usedColumns
            usedColumns = if (rowIsCarousel || item !is SizedItem.Article) columnCount else usedColumns + span
            ColumnPositionedItem(
                item = item,
                displayItem = item.displayItem,
                startsNewRow = startsNewRow,
                isInsideCarousel = item.isInsideCarousel,
                isFirstInGroup = item.isFirstInGroup,
                column = column,
                row = row,
                sticky = null,
            )
        }
    }
}
