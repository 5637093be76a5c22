/*
 * Lays out the reader's spreads in one horizontal strip for a pager, giving each spread a
 * rectangle, padding and snapping points in model order. One page is fitted once, into the whole
 * area in portrait or into a half-width slot in landscape, and every spread is sized from that
 * page. A running x cursor is shared across the mapping, so each item starts where the previous
 * item's right padding and spacing end. An optional AppliedZoom scales one index and overrides its
 * vertical position.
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
import fi.selbenix.editions.reader.editions.compose.fitIn
import kotlin.math.floor

/**
 * Calculates layout attributes for pager based on the given information.
 */
@Suppress("ReturnCount", "LongMethod", "CyclomaticComplexMethod", "NestedBlockDepth")
internal fun calculateAttributes(
    size: IntSize,
    spacing: Int,
    model: EditionsReaderModel,
    appliedZoom: AppliedZoom? = null,
): List<ItemLayoutAttributes> {
    val (availableWidth, availableHeight) = size
    // With zero width or height no spread can be sized, so an empty list is returned.
    if (availableWidth == 0 || availableHeight == 0) return emptyList()
    // This is where the next item's slot begins. It is advanced in the also block after each item,
    // so items must be built in order.
    var startX = 0

    val isPortrait = LayoutUtils.isPortrait(size)

    // In landscape two pages share the screen, so one page is fitted into half the width; in
    // portrait it gets the whole area.
    val templateSize = if (isPortrait.not()) {
        IntSize(availableWidth / 2, availableHeight)
    } else {
        size
    }

    // fittedSize is one page at zoom 1, and every width and height below is a multiple of it times
    // the scale.
    val fittedSize = model.pageSize.fitIn(templateSize)

    val attributes = model.spreads.mapIndexed { index, spread ->
        val spacings = mutableListOf<Float>()
        // Only the index named by appliedZoom gets a scale other than 1.
        val scale = zoomForIndex(index, appliedZoom)
        val spreadSize: IntSize
        val padding: Padding
        if (isPortrait) {
            when (spread) {
                is EditionsSpreadModel.Cover -> {
                    val portraitWidth = floor(fittedSize.width * scale).toInt()
                    val portraitHeight = floor(fittedSize.height * scale).toInt()
                    // Leftover space is split evenly, with an odd pixel going right or bottom. A
                    // zoomed page larger than the screen makes the space negative, so each side is
                    // clamped to 0. Example: a width of 1080 and a page of 1001 leave 79, giving
                    // left 39 and right 40.
                    val horizontalSpace = availableWidth - portraitWidth
                    val verticalSpace = availableHeight - portraitHeight
                    spacings.add(startX.toFloat())
                    spreadSize = IntSize(portraitWidth, portraitHeight)
                    padding = Padding(
                        left = (horizontalSpace / 2).coerceAtLeast(0),
                        top = (verticalSpace / 2).coerceAtLeast(0),
                        right = (horizontalSpace / 2 + horizontalSpace % 2).coerceAtLeast(0),
                        bottom = (verticalSpace / 2 + verticalSpace % 2).coerceAtLeast(0),
                    )
                }
                is EditionsSpreadModel.Spread -> {
                    // The rect is two pages wide, but the padding comes from a single page width.
                    // The left padding therefore centres the first page, and the slot runs past
                    // the screen on the right.
                    val spreadWidth = floor(fittedSize.width * scale).toInt()
                    val first = startX.toFloat()
                    // The second snapping point lies one unscaled page width after the first,
                    // where the right page starts at zoom 1.
                    val second = first + fittedSize.width.toFloat()
                    val portraitWidth = floor(fittedSize.width * 2 * scale).toInt()
                    val portraitHeight = floor(fittedSize.height * scale).toInt()
                    // Centered on a single page so that the first page of the spread is shown in the middle
                    val horizontalSpace = availableWidth - spreadWidth
                    val verticalSpace = availableHeight - portraitHeight
                    spacings.add(first)
                    spacings.add(second)
                    spreadSize = IntSize(portraitWidth, portraitHeight)
                    padding = Padding(
                        left = (horizontalSpace / 2).coerceAtLeast(0),
                        top = (verticalSpace / 2).coerceAtLeast(0),
                        right = (horizontalSpace / 2 + horizontalSpace % 2).coerceAtLeast(0),
                        bottom = (verticalSpace / 2 + verticalSpace % 2).coerceAtLeast(0),
                    )
                }
                is EditionsSpreadModel.Ad -> {
                    // Ads fill the whole area with no padding and ignore the zoom.
                    spacings.add(startX.toFloat())
                    spreadSize = IntSize(availableWidth, availableHeight)
                    padding = Padding.Zero
                }
                is EditionsSpreadModel.Back -> {
                    val portraitWidth = floor(fittedSize.width * scale).toInt()
                    val portraitHeight = floor(fittedSize.height * scale).toInt()
                    val horizontalSpace = availableWidth - portraitWidth
                    val verticalSpace = availableHeight - portraitHeight
                    spacings.add(startX.toFloat())
                    spreadSize = IntSize(portraitWidth, portraitHeight)
                    padding = Padding(
                        left = (horizontalSpace / 2).coerceAtLeast(0),
                        top = (verticalSpace / 2).coerceAtLeast(0),
                        right = (horizontalSpace / 2 + horizontalSpace % 2).coerceAtLeast(0),
                        bottom = (verticalSpace / 2 + verticalSpace % 2).coerceAtLeast(0),
                    )
                }
            }
        } else {
            // In landscape every item has a single snapping point at its slot start.
            spacings.add(startX.toFloat())
            when (spread) {
                is EditionsSpreadModel.Cover -> {
                    val portraitWidth = floor(fittedSize.width * scale).toInt()
                    val portraitHeight = floor(fittedSize.height * scale).toInt()
                    // The cover sits on the right half of a two-page slot
                    val horizontalSpace = availableWidth - portraitWidth * 2
                    // edgeInset is half of what is left beside two pages placed side by side. When
                    // it is positive the cover takes the right-hand page position: a width of 2000
                    // and a page of 900 give an edgeInset of 100 and a left padding of 2000 - 100
                    // - 900 = 1000. When two pages do not fit, the cover is pushed to the right
                    // edge.
                    var edgeInset = horizontalSpace / 2
                    val oppositeInset: Int
                    if (edgeInset > 0) {
                        oppositeInset = (availableWidth - edgeInset - portraitWidth).coerceAtLeast(0)
                    } else {
                        oppositeInset = (availableWidth - portraitWidth).coerceAtLeast(0)
                        edgeInset = 0
                    }
                    val verticalSpace = availableHeight - portraitHeight
                    spreadSize = IntSize(portraitWidth, portraitHeight)
                    padding = Padding(
                        left = oppositeInset,
                        top = (verticalSpace / 2).coerceAtLeast(0),
                        right = edgeInset,
                        bottom = (verticalSpace / 2 + verticalSpace % 2).coerceAtLeast(0),
                    )
                }
                is EditionsSpreadModel.Back -> {
                    val portraitWidth = floor(fittedSize.width * scale).toInt()
                    val portraitHeight = floor(fittedSize.height * scale).toInt()
                    // The back page sits on the left half of a two-page slot
                    val horizontalSpace = availableWidth - portraitWidth * 2
                    // This mirrors the cover with the two insets swapped. The back page takes the
                    // left-hand page position, or sits at the left edge when two pages do not fit.
                    var edgeInset = horizontalSpace / 2
                    val oppositeInset: Int
                    if (edgeInset > 0) {
                        oppositeInset = (availableWidth - edgeInset - portraitWidth).coerceAtLeast(0)
                    } else {
                        oppositeInset = (availableWidth - portraitWidth).coerceAtLeast(0)
                        edgeInset = 0
                    }
                    val verticalSpace = availableHeight - portraitHeight
                    spreadSize = IntSize(portraitWidth, portraitHeight)
                    padding = Padding(
                        left = edgeInset,
                        top = (verticalSpace / 2).coerceAtLeast(0),
                        right = oppositeInset,
                        bottom = (verticalSpace / 2 + verticalSpace % 2).coerceAtLeast(0),
                    )
                }
                is EditionsSpreadModel.Spread -> {
                    // A landscape spread is two scaled pages centred as one unit, with any odd
                    // leftover pixel on the right or bottom.
                    val portraitWidth = floor(fittedSize.width * 2 * scale).toInt()
                    val portraitHeight = floor(fittedSize.height * scale).toInt()
                    val horizontalSpace = availableWidth - portraitWidth
                    val verticalSpace = availableHeight - portraitHeight
                    spreadSize = IntSize(portraitWidth, portraitHeight)
                    padding = Padding(
                        left = (horizontalSpace / 2).coerceAtLeast(0),
                        top = (verticalSpace / 2).coerceAtLeast(0),
                        right = (horizontalSpace / 2 + horizontalSpace % 2).coerceAtLeast(0),
                        bottom = (verticalSpace / 2 + verticalSpace % 2).coerceAtLeast(0),
                    )
                }
                is EditionsSpreadModel.Ad -> {
                    spreadSize = IntSize(availableWidth, availableHeight)
                    padding = Padding.Zero
                }
            }
        }

        // x includes the left padding, so rect covers only the content. The zoomed item's y comes
        // from appliedZoom.yPosition instead of the centring top padding.
        val position = Offset(
            x = startX.toFloat() + padding.left,
            y = padding.top.toFloat().let { if (appliedZoom != null && index == appliedZoom.index) appliedZoom.yPosition else it },
        )
        val rect = Rect(
            position,
            Size(
                spreadSize.width.toFloat(),
                spreadSize.height.toFloat(),
            ),
        )

        // The zoom check repeats zoomForIndex, so the stored zoom matches the scale used for
        // sizing. The next slot starts after this rect, its right padding and the spacing,
        // truncated to Int. Example: startX 0, left 39, width 1001, right 40 and spacing 16 give a
        // next startX of 1096.
        ItemLayoutAttributes(
            index = index,
            rect = rect,
            snappingPoints = spacings,
            padding = padding,
            ids = spread.contentIds,
            zoom = if (appliedZoom != null && appliedZoom.index == index) appliedZoom.zoom else 1.0f,
            skipFromGridLayout = spread is EditionsSpreadModel.Ad,
        ).also { currentAttributes ->
            startX = (currentAttributes.rect.right + currentAttributes.padding.right + spacing.toFloat()).toInt()
        }
    }
    return attributes
}

/**
 * Returns appliedZoom.zoom for its own index, and 1 for any other index or when there is no zoom.
 */
private fun zoomForIndex(index: Int, appliedZoom: AppliedZoom?): Float {
    if (appliedZoom == null) return 1.0f
    return if (appliedZoom.index == index) appliedZoom.zoom else 1.0f
}
