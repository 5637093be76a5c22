/*
 * Places spreads in a grid of equal cells, filled left to right and top to bottom, with each cell
 * wide enough for two pages side by side. The gap, cell width and cell height are worked out once
 * from the width and the page aspect ratio. Each spread's row and column then come from its index
 * minus the number of ads seen so far.
 */
package fi.selbenix.editions.reader.editions.compose.layouts

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.compose.ItemLayoutAttributes
import fi.selbenix.editions.reader.editions.compose.Padding
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.round

/**
 * Calculates layout attributes for grid.
 */
@Suppress("ReturnCount", "LongMethod")
fun calculateGridAttributes(
    columns: Int = 2,
    size: IntSize,
    model: EditionsReaderModel,
): List<ItemLayoutAttributes> {
    val (width, height) = size
    if (width == 0 || height == 0) return emptyList()
    val (pageWidth, pageHeight) = model.pageSize
    // Gap between cells is 2% of the available width
    val horizontalGap = round(width * 0.02f)
    // Example: a width of 1000 gives a gap of 20 and a cell width of floor(940 / 2) = 470. A
    // 600x800 page then gives a cell height of floor(235 / 0.75) = 313.
    val cellWidth = floor((width - (horizontalGap * (columns + 1))) / columns)
    val cellHeight = floor((cellWidth / 2) / (pageWidth.toFloat() / pageHeight))
    val verticalGap = horizontalGap
    var adAmount = 0
    val attributes = model.spreads.mapIndexed { index, spread ->
        if (spread is EditionsSpreadModel.Ad) adAmount++
        val columnIndex = index - adAmount
        val row = floor(columnIndex / columns.toFloat()).toInt()
        val column = columnIndex % columns
        // A cover is shifted by half a cell and is half a cell wide, so it fills the right half of
        // its cell.
        val xPosition = if (spread is EditionsSpreadModel.Cover) {
            floor(cellWidth / 2)
        } else {
            (column * (cellWidth + horizontalGap))
        }
        val position = Offset(
            x = xPosition + horizontalGap,
            y = (row * verticalGap) + ((cellHeight * row) + verticalGap),
        )
        val widthOffset = if (spread is EditionsSpreadModel.Cover || spread is EditionsSpreadModel.Back) {
            ceil(cellWidth / 2)
        } else {
            cellWidth
        }
        ItemLayoutAttributes(
            index = index,
            rect = Rect(
                position,
                Size(widthOffset, cellHeight),
            ),
            snappingPoints = emptyList(),
            padding = Padding.Zero,
            ids = spread.contentIds,
            zoom = 1.0f,
            skipFromGridLayout = spread is EditionsSpreadModel.Ad,
        )
    }
    return attributes
}
