/*
 * Models the reader's layout as snapshots: each LayoutInfo holds the item rectangles for pages or
 * grid mode, a scroll offset in Compose state and a LayoutTransition whose state says which mode
 * is active. Pan, offset, zoom, resize and model-update handlers do not change the instance. They
 * rebuild attributes through calculateAttributes or calculateGridAttributes and return a new
 * instance through copy or the constructor. Offsets are in content space, so adding offsetState
 * turns a screen point into a content point. While the state is Running, the offset, pan and
 * model-update methods return the instance unchanged, and grid transitions keep the layout they
 * started from in sourceInfo.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.compose.layouts.AppliedZoom
import fi.selbenix.editions.reader.editions.compose.layouts.calculateAttributes
import fi.selbenix.editions.reader.editions.compose.layouts.calculateGridAttributes
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor

/**
 * Default attributes are the pages layout computed from swiperSize, spacing and model. columnCount
 * sets the grid columns used by sortZIndex and by the grid builders.
 */
internal class LayoutInfo constructor(
    offset: Offset = Offset.Zero,
    val swiperSize: IntSize,
    val toolbarHeight: Float,
    val spacing: Int = 16,
    private val model: EditionsReaderModel,
    val attributes: List<ItemLayoutAttributes> = calculateAttributes(swiperSize, spacing, model),
    val transition: LayoutTransition = LayoutTransition(),
    val columnCount: Int = 2
) {
    /**
     * Every item's ids in list order, flattened, so an item holding two pages contributes two
     * entries.
     */
    val ids: List<UUID> = attributes.map { it.ids }.flatten().toList()
    /**
     * Kept in Compose state so readers of the offset recompose when it is written. Each instance,
     * copies included, gets its own state object.
     */
    val offsetState: MutableState<Offset> = mutableStateOf(offset)
    val pageSize: IntSize = model.pageSize
    val originalPageSize: IntSize = model.originalPageSize
    val maxZoomFactor: Float = model.edition.maxZoomFactor
    /**
     * Farthest the grid may be pulled past its bounds in layoutInfoWithPan. A swiper height of
     * 2000 gives 400.
     */
    val maxGridBounceDistance: Float = swiperSize.height * 0.2f
    /**
     * Recomputed from the last item on every read, so it follows the current attributes.
     */
    private val contentSize: IntSize
        get() = attributes.contentSize()
    val maxOffset: Offset
        get() = contentSize.maxOffset()
    val spreads: List<EditionsSpreadModel>
        get() = model.spreads

    /**
     * Sorts the items by the item containing [topPosition], see the index based overload.
     */
    fun sortZIndex(topPosition: Position, attributes: List<ItemLayoutAttributes>): List<ItemLayoutAttributes> {
        // This is -1 when no item holds the id, which the index overload treats as keep-order.
        val position = attributes.indexOfFirst { it.ids.contains(topPosition.modelItemId) }
        return sortZIndex(position, attributes)
    }

    /**
     * Gives every item a z-index of minus its row distance from the row of the item at [index],
     * so that the row of that item is drawn on top. Items skipped from the grid layout are not
     * counted as grid cells. With an invalid [index] the items keep their own index.
     */
    fun sortZIndex(
        index: Int,
        attributes: List<ItemLayoutAttributes>,
        listCount: Int = columnCount
    ): List<ItemLayoutAttributes> {
        return if (index in attributes.indices) {
            // Skipped items before the target take no grid cell, so they are removed before
            // dividing into rows.
            val occupiedSpaces = attributes.subList(0, index).count { it.skipFromGridLayout }
            val rowPosition = (index - occupiedSpaces) / listCount
            // Counts skipped items including the current one, so a skipped item gets the row of
            // the cell before it.
            var countGraphicSkipped = 0
            attributes.mapIndexed { i, item ->
                if (item.skipFromGridLayout) {
                    countGraphicSkipped++
                }
                val space = (i - countGraphicSkipped) / listCount
                // With 2 columns, target index 3 and no skipped items, the target is in row 1.
                // Items 0 to 4 get -1, -1, 0, 0, -1, so the target row is 0 and farther rows go
                // lower.
                val result = -abs(rowPosition - space)

                item.copy(
                    index = result
                )
            }
        } else {
            // When the index is out of range, including -1 from a failed lookup, the indexes stay
            // the same but the items are still copied.
            attributes.map {
                it.copy(index = it.index)
            }
        }
    }

    /**
     * Assumes the last item lies furthest right and lowest. Width adds its right padding, and
     * height drops its top and bottom padding.
     */
    private fun List<ItemLayoutAttributes>.contentSize(): IntSize {
        if (isEmpty()) return IntSize.Zero
        val lastItem = last()
        return IntSize(
            (lastItem.rect.right + lastItem.padding.right).toInt(),
            (lastItem.rect.bottom - lastItem.padding.bottom - lastItem.padding.top).toInt()
        )
    }

    /**
     * Returns a copy of this LayoutInfo, optionally overriding some of the values.
     */
    fun copy(
        offset: Offset = offsetState.value,
        swiperSize: IntSize = this.swiperSize,
        toolbarHeight: Float = this.toolbarHeight,
        gap: Int = this.spacing,
        model: EditionsReaderModel = this.model,
        attributes: List<ItemLayoutAttributes> = this.attributes,
        transition: LayoutTransition = this.transition
    ) = LayoutInfo(
        offset = offset,
        swiperSize = swiperSize,
        toolbarHeight = toolbarHeight,
        spacing = gap,
        model = model,
        attributes = attributes,
        transition = transition
    )

    /**
     * Both axes are clamped at zero, so content smaller than the swiper cannot scroll. Content
     * 3000 by 1000 with swiper 1080 by 1920 and spacing 16 gives x 1920 and y max(0, 1016 - 1920)
     * = 0.
     */
    private fun IntSize.maxOffset(): Offset {
        val pagesDiff = (width.toFloat() - swiperSize.width).let { if (it < 0f) 0f else it }
        val position = (height.toFloat() + spacing - swiperSize.height).let { if (it < 0f) 0f else it }

        return Offset(pagesDiff, position)
    }

    /**
     * Snaps x to the item holding the id. For an item with two snapping points it takes the point
     * at the id's position in ids, so each page of a pair has its own stop; otherwise it takes the
     * first point. y is kept, and with no matching item the current offset is returned.
     */
    private fun offsetForItem(list: List<ItemLayoutAttributes>, item: Position): Offset {
        return list.find { item.modelItemId in it.ids }?.let { result ->
            Offset(
                x = if (result.snappingPoints.size == 2) result.snappingPoints[result.ids.indexOf(item.modelItemId)]
                    else result.snappingPoints[0],
                y = offsetState.value.y
            )

        } ?: offsetState.value
    }

    /**
     * Same as offsetForItem, but y becomes zero when the item is found.
     */
    private fun stableOffsetForItem(
        list: List<ItemLayoutAttributes>,
        item: Position
    ): Offset {
        return list.find { item.modelItemId in it.ids }?.let { result ->
            Offset(
                x = if (result.snappingPoints.size == 2) result.snappingPoints[result.ids.indexOf(item.modelItemId)]
                    else result.snappingPoints[0],
                y = 0f
            )

        } ?: offsetState.value
    }


    /**
     * Calculates and returns a grid [LayoutInfo] with [currentItem] vertically centered
     * below the toolbar.
     */
    fun layoutInfoGrid(
        currentItem: Position,
        swiperSize: IntSize = this.swiperSize,
    ): LayoutInfo {
        val gridAttributes = calculateGridAttributes(columnCount, swiperSize, model)
        val itemAttributes = gridAttributes.firstOrNull {
            currentItem.modelItemId in it.ids
        }

        // Vertical centre of the area below the toolbar, measured from that area's top: height
        // 2000 and toolbar 200 give 900.
        val startingPoint = (swiperSize.height.toFloat() - toolbarHeight).div(2f)
        val nextPoint = itemAttributes?.rect?.center?.y ?: 0f
        // Scrolls so the item's centre sits at that point: a centre at 1500 gives 1500 - 900 - 200
        // = 400. Without a match the centre is taken as 0.
        val finalPosition = nextPoint - startingPoint - toolbarHeight

        // x is always 0 in the grid. y is clamped from -toolbarHeight up to the grid content's max
        // offset.
        val newOffset = Offset(
            x = 0f, y = finalPosition.coerceIn(
                -toolbarHeight,
                gridAttributes.contentSize().maxOffset().y
            )
        )
        // This is -1 if the item is absent, leaving the grid's z-indexes untouched.
        val index = gridAttributes.indexOfFirst {
            currentItem.modelItemId in it.ids
        }

        // sourceInfo keeps this pages layout, and layoutInfoWithGridTransition interpolates from
        // it when called on the grid layout.
        return copy(
            offset = newOffset,
            swiperSize = swiperSize,
            attributes = sortZIndex(index, gridAttributes),
            transition = LayoutTransition(
                progress = 0f,
                state = LayoutTransition.State.Grid,
                sourceInfo = this
            )
        )
    }

    /**
     * Builds an intermediate layout between the starting layout and a grid placed around
     * currentItem, at a transition progress given by the caller.
     */
    fun layoutInfoWithGridTransition(
        currentItem: Position,
        currentTransitionProgress: Float,
        graphicOffset: Offset,
        itemOffset: Offset,
    ): LayoutInfo {
        // Grid at offset zero, used only as the target end of the interpolation.
        val temporalAttributes = calculateGridAttributes(columnCount, swiperSize, model)
        val temporalLayoutInfo = this.copy(
            offset = Offset(0f, 0f),
            swiperSize = swiperSize,
            attributes = temporalAttributes,
            transition = LayoutTransition(
                progress = 1f,
                state = LayoutTransition.State.Running,
                sourceInfo = this
            )
        )

        val itemAttributes = temporalLayoutInfo.attributes.firstOrNull {
            currentItem.modelItemId in it.ids
        }

        // Centre of the current item in that grid, or 0 on each axis if the item is not found.
        val columnPositionOffset = Offset(
            x = itemAttributes?.rect?.center?.x ?: 0f,
            y = itemAttributes?.rect?.center?.y ?: 0f
        )

        // Offset such that the item's centre minus the offset equals graphicOffset, putting the
        // centre at that screen point.
        val newOffset =
            temporalLayoutInfo.offsetState.value - graphicOffset + columnPositionOffset

        val target = temporalLayoutInfo.copy(offset = newOffset)

        // Always interpolates from the layout the transition started in, so repeated calls do not
        // blend an already blended layout.
        val start = this.transition.sourceInfo ?: this

        // Progress is the stored progress times the caller's, capped at 1. Stored 1 and caller 0.3
        // give 0.3, and a later call with 0.5 on that result gives 0.15.
        val targetAttributes =
            kotlin.math.min(
                1f,
                this.transition.progress * currentTransitionProgress
            )

        // interpolateLayoutInfo gets the complement, which is 0.7 for a progress of 0.3.
        val newLayout = interpolateLayoutInfo(start, target, 1 - targetAttributes)

        // itemOffset is added after interpolation, on top of the blended offset.
        val newLayoutOffset = newLayout.offsetState.value + itemOffset
        val index = newLayout.attributes.indexOfFirst {
            currentItem.modelItemId in it.ids
        }

        // The state stays Running with the same sourceInfo, so the pan, offset and model-update
        // methods leave this layout alone until a Grid or Pages layout replaces it.
        return newLayout.copy(
            offset = newLayoutOffset,
            attributes = sortZIndex(index, newLayout.attributes),
            transition = LayoutTransition(
                progress = targetAttributes,
                state = LayoutTransition.State.Running,
                sourceInfo = start
            )
        )
    }

    /**
     * In pages mode moves the pages offset horizontally and the zoomed item, if any, vertically.
     * In grid mode only the vertical offset changes.
     */
    fun layoutInfoWithOffset(offset: Offset): LayoutInfo {
        val localOffset = offset
        return when (transition.state) {
            LayoutTransition.State.Pages -> {

                // x stays within the scrollable range.
                val newPagesOffset = localOffset.x.coerceIn(0f, maxOffset.x)
                // Only the first item with zoom above 1 moves vertically. Without such an item
                // only x changes.
                val zoomedItemIndex = attributes.indexOfFirst { graphicAtr ->
                    graphicAtr.zoom > 1f
                }
                if (zoomedItemIndex == -1) return copy(offset = Offset(newPagesOffset, offsetState.value.y))
                val item = attributes[zoomedItemIndex]
                // A larger offset y moves the item up, hence the sign.
                val newGraphicsOffset = -localOffset.y

                // An item lower than the swiper is centred: swiper 2000 and item 1500 give 250.
                // For a taller item, top plus offset is clamped to a non-empty range from swiper
                // minus item height up to 0. Item 3000, top -500 and offset y 200 give -700,
                // within -1000 to 0.
                val yPosition = if (swiperSize.height > item.rect.height) {
                    (swiperSize.height - item.rect.height) / 2
                } else {
                    (item.rect.top + newGraphicsOffset).coerceIn(
                        swiperSize.height - item.rect.height,
                        0f
                    )
                }.let { floor(it) }

                // The list is copied before the moved item is set, so this instance's attributes
                // stay unchanged.
                val newItem = item.moveTo(Offset(item.rect.left, yPosition))
                val newList = attributes.toMutableList().apply {
                    set(zoomedItemIndex, newItem)
                }

                copy(
                    offset = Offset(newPagesOffset, offsetState.value.y),
                    attributes = newList
                )
            }

            // The grid's y is taken as given, without clamping.
            LayoutTransition.State.Grid -> {
                copy(offset = Offset(offsetState.value.x, localOffset.y))
            }

            LayoutTransition.State.Running -> {
                this
            }
        }
    }

    /**
     * Relative version of layoutInfoWithOffset. The pan is subtracted from x in pages mode, while
     * the zoomed item's top moves with pan.y.
     */
    fun layoutInfoWithPan(panAmount: Offset): LayoutInfo {
        return when (transition.state) {
            LayoutTransition.State.Pages -> {
                val newPagesOffset =
                    (offsetState.value.x - panAmount.x).coerceIn(0f, maxOffset.x)

                val animatedIndex = attributes.indexOfFirst { graphicAtr ->
                    graphicAtr.zoom > 1f
                }
                if (animatedIndex == -1) return this@LayoutInfo.copy(offset = Offset(newPagesOffset, offsetState.value.y))
                val animatedItem = attributes[animatedIndex]
                // Items no taller than the swiper do not scroll vertically, which also keeps the
                // clamp range below non-empty.
                if (animatedItem.rect.height <= this@LayoutInfo.swiperSize.height) return this@LayoutInfo.copy(
                    offset = Offset(newPagesOffset, offsetState.value.y)
                )
                val newGraphicsOffset =
                    (animatedItem.rect.top + panAmount.y).coerceIn(
                        this@LayoutInfo.swiperSize.height - animatedItem.rect.height,
                        0f
                    )

                val newItem = animatedItem.moveTo(Offset(animatedItem.rect.left, newGraphicsOffset))
                val newList = attributes.toMutableList().apply {
                    set(animatedIndex, newItem)
                }

                copy(
                    offset = Offset(newPagesOffset, offsetState.value.y),
                    attributes = newList
                )
            }

            LayoutTransition.State.Grid -> {
                val newGridTransitionOffsetY = offsetState.value.y - panAmount.y
                val coerceIn =
                    newGridTransitionOffsetY.coerceIn(
                        -toolbarHeight,
                        maxOffset.y
                    )
                // The further past the bounds, the less the pan moves the grid
                val distance = abs(newGridTransitionOffsetY - coerceIn)
                // The pan is scaled by how far the unclamped result lands past the bounds. With
                // bounce 400, toolbar 100, y -100 and pan.y 100, the raw -200 is 100 past -100, so
                // 75% applies and y becomes -175. Inside the bounds the full pan applies, and the
                // result is not clamped.
                val newRestrainedGridTransitionOffsetY =
                    offsetState.value.y - (1f - (distance / maxGridBounceDistance)) * (panAmount.y)

                return copy(
                    offset = Offset(offsetState.value.x, newRestrainedGridTransitionOffsetY),
                )
            }

            LayoutTransition.State.Running -> {
                this
            }
        }
    }

    /**
     * Multiplies the zoom of the item under the screen point pan by scale and recomputes all items
     * with it.
     */
    fun layoutInfoWithZoom(
        pan: Offset,
        scale: Float,
        pivot: Offset
    ): LayoutInfo {
        // Converts the screen point to content space.
        val screenDragStart = offsetState.value + pan
        val animatedIndex = attributes.indexOfFirst { graphicAtr ->
            screenDragStart in graphicAtr.rect
        }
        // No item is under the point, so nothing is zoomed.
        if (animatedIndex == -1) return this

        val animatedItem = attributes[animatedIndex]
        val currentScreenDragStart = screenDragStart - Offset(
            x = animatedItem.rect.left,
            y = animatedItem.rect.top
        )

        // A touched point 100, 200 from the item's top-left at scale 1.5 moves to 150, 300, so
        // itemOffset below is 50, 100.
        val finalScreenDragStart = currentScreenDragStart.times(scale)

        // How far the touched point moves inside the item when scaled
        val itemOffset = finalScreenDragStart.minus(currentScreenDragStart)

        // Passes the index, the cumulative zoom, and a floored top moved up by the point's
        // vertical shift and down by pivot.y.
        val appliedZoom = AppliedZoom(
            animatedIndex,
            attributes[animatedIndex].zoom * scale,
            floor(animatedItem.rect.top - itemOffset.y + pivot.y)
        )

        // Every item is recomputed with the zoom. animatedIndex is reused, so the new list must
        // keep the same item order.
        val currentAttributes = calculateAttributes(swiperSize, spacing, model, appliedZoom)
        val currentAnimatedItem = currentAttributes[animatedIndex]

        // Compensates the change in the item's left padding, but only when the zoomed item still
        // has some.
        val itemHorizontalOffsetWithoutOffset =
            if (currentAnimatedItem.padding.left > 0f) {
                animatedItem.padding.left - currentAnimatedItem.padding.left
            } else {
                0f
            }

        // x follows the touched point's shift and the padding change, minus pivot.x. y is
        // unchanged because vertical placement went into AppliedZoom.
        return this@LayoutInfo.copy(
            offset = Offset(
                x = itemOffset.x - itemHorizontalOffsetWithoutOffset + offsetState.value.x - pivot.x,
                y = offsetState.value.y
            ),
            attributes = currentAttributes
        )
    }


    /**
     * Zooms the item under pan to an absolute zoom, then places it around the viewport centre
     * instead of a pivot.
     */
    fun layoutInfoWithZoomStable(
        pan: Offset,
        zoom: Float
    ): LayoutInfo {
        val screenDragStart = Offset(
            x = offsetState.value.x + pan.x,
            y = offsetState.value.y + pan.y
        )

        val animatedIndex = attributes.indexOfFirst { graphicAtr ->
            screenDragStart in graphicAtr.rect
        }
        if (animatedIndex == -1) return this

        val animatedItem = attributes[animatedIndex]
        // Relative factor from the item's current zoom: current 2 and target 3 give 1.5.
        val currentZoom = zoom / attributes[animatedIndex].zoom
        val currentScreenDragStart = screenDragStart - Offset(
            x = animatedItem.rect.left,
            y = animatedItem.rect.top
        )

        val finalScreenDragStart = currentScreenDragStart.times(currentZoom)


        // Centre of the viewport in screen space, moved into content space below.
        val pageCenter =
            Offset(
                x = swiperSize.width.toFloat() / 2,
                y = swiperSize.height.toFloat() / 2
            )

        val screenCenter =
            Offset(
                x = offsetState.value.x + pageCenter.x,
                y = offsetState.value.y + pageCenter.y
            )

        // How far the touched point moves inside the item when scaled
        val correctStableOffset = finalScreenDragStart.minus(currentScreenDragStart)

        // Distance from the touched point to the screen center
        val correctScreenCenter = screenCenter.minus(screenDragStart)

        // Items lower than the swiper are centered vertically, taller ones are kept within the swiper
        val scaledContentHeight = animatedItem.rect.height * currentZoom
        val swiperHeight = swiperSize.height.toFloat()
        val positionY = if (scaledContentHeight < swiperHeight) {
            (swiperHeight - scaledContentHeight) / 2
        } else {
            // In this branch the scaled height is at least the swiper height, so lowerBound is at
            // most 0 and the range is never empty. The top moves by the point's scaled shift and
            // the point's distance to the centre.
            val lowerBound = swiperSize.height - scaledContentHeight
            (animatedItem.rect.top - correctStableOffset.y + correctScreenCenter.y).coerceIn(
                if (lowerBound > 0f) 0f else lowerBound,
                0f
            )
        }

        // An absolute zoom, unlike the multiplied one in layoutInfoWithZoom.
        val appliedZoom = AppliedZoom(
            animatedIndex,
            zoom,
            floor(positionY)
        )

        val currentAttributes = calculateAttributes(swiperSize, spacing, model, appliedZoom)
        val currentAnimatedItem = currentAttributes[animatedIndex]

        // Unlike layoutInfoWithZoom, the padding change is always compensated.
        val itemHorizontalOffset = animatedItem.padding.left - currentAnimatedItem.padding.left

        // An item that fits the width snaps to its first snapping point, or keeps the current x if
        // it has none. A wider item is clamped from its left edge to its right edge minus the
        // swiper width, so the viewport stays inside it.
        return this@LayoutInfo.copy(
            offset = Offset(
                x = if (currentAnimatedItem.rect.width <= swiperSize.width) {
                    currentAnimatedItem.snappingPoints.firstOrNull() ?: offsetState.value.x
                } else {
                    (correctStableOffset.x - itemHorizontalOffset + offsetState.value.x - correctScreenCenter.x).coerceIn(
                        currentAnimatedItem.rect.left,
                        currentAnimatedItem.rect.right - swiperSize.width
                    )
                },
                y = offsetState.value.y
            ),
            attributes = currentAttributes
        )
    }

    /**
     * Calculates and returns a [LayoutInfo] for a new [swiperSize], keeping [currentItem] in place
     * and keeping its zoom when it is the zoomed item.
     */
    fun layoutWithSize(
        swiperSize: IntSize,
        currentItem: Position
    ): LayoutInfo {
        // The local name shadows the property. The zoom is kept only when the current item is the
        // zoomed one.
        val attributes = attributes.firstOrNull { it.zoom > 1f }
        if (attributes != null && currentItem.modelItemId in attributes.ids) {
            // Recomputed for the new size with the same zoom and top, using the item's index in
            // the old list.
            val newAttributes = calculateAttributes(
                swiperSize,
                spacing,
                model,
                AppliedZoom(
                    this@LayoutInfo.attributes.indexOf(attributes),
                    attributes.zoom,
                    attributes.rect.top
                )
            )
            val newPosition = offsetForItem(newAttributes, currentItem)
            val oldPosition = offsetForItem(this@LayoutInfo.attributes, currentItem)
            // Keeps the same horizontal distance from the item's snapping point: old point 1000
            // with x 1200 and new point 800 give 1000. y stays the current one, because
            // offsetForItem keeps it.
            return copy(
                offset = Offset(newPosition.x - (oldPosition.x - offsetState.value.x), newPosition.y),
                swiperSize = swiperSize,
                attributes = newAttributes
            )
        }
        // Otherwise every zoom is dropped and the view snaps to the current item.
        val newAttributes = calculateAttributes(swiperSize, spacing, model)
        return copy(
            offset = offsetForItem(newAttributes, currentItem),
            swiperSize = swiperSize,
            attributes = newAttributes
        )
    }

    /**
     * Calculates and returns a LayoutInfo from a different model
     */
    fun layoutWithUpdateModel(
        model: EditionsReaderModel,
        currentItem: Position
    ): LayoutInfo {
        // While Running, the new model is not applied.
        return when (transition.state) {
            LayoutTransition.State.Pages -> {
                val newModelAttributes = calculateAttributes(swiperSize, spacing, model)
                copy(
                    offset = offsetForItem(
                        newModelAttributes,
                        currentItem
                    ),
                    model = model,
                    attributes = newModelAttributes
                )
            }

            LayoutTransition.State.Grid -> {
                val newGridAttributes = calculateGridAttributes(columnCount, swiperSize, model)
                // The offset is kept and only the items change.
                copy(model = model, attributes = newGridAttributes)
            }

            LayoutTransition.State.Running -> {
                this
            }
        }
    }

    /**
     * Converts a screen point to content space. Returns false only if the item under it holds an
     * id whose spread is not zoomable; no item under the point, or an id with no spread, counts as
     * zoomable.
     */
    fun offsetIsInAZoomableItem(offset: Offset): Boolean {
        val offsetX = offsetState.value.x + offset.x
        val offsetY = offsetState.value.y + offset.y
        val currentZoomedOffset = Offset(
            x = offsetX,
            y = offsetY
        )

        return attributes.find { item ->
            currentZoomedOffset in item.rect
        }?.run {
            if (ids != null) {
                for (id in ids) {
                    val itemIsZoomable = model.spreads.find {
                        id in it.contentIds
                    }?.isZoomable ?: true
                    if (itemIsZoomable.not()) {
                        return false
                    }
                }
            }
            true
        } ?: true
    }

    /**
     * Function that cleans the zoom on an item, resetting its values
     * and the item position in the surrounding list. It doesn't affect the Y axis.
     *
     * For the items starting before the pager position it subtracts the difference
     * in width between the zoomed and the original item.
     */
    fun resetZoom(): LayoutInfo {

        val x = offsetState.value.x
        val attributesWithZoom = calculateAttributes(swiperSize, spacing, model)

        // Sums, over items starting left of x, how much wider they are with padding than unzoomed,
        // then shifts x back by that sum. A zoomed item at left 0 that is 2032 wide, against 1032
        // unzoomed, with x 1500 gives 500.
        var diffApplied = 0f
        this.attributes.forEachIndexed { index, itemLayoutAttributes ->
            if (itemLayoutAttributes.rect.left < x) {
                // The unzoomed list is read at the same position, so both lists must hold the same
                // items in the same order.
                val originalAttr = attributesWithZoom[index]
                diffApplied = itemLayoutAttributes.rect.width.plus(itemLayoutAttributes.padding.width)
                    .minus(originalAttr.rect.width.plus(originalAttr.padding.width)) + diffApplied
            }
        }

        // Built directly rather than through copy, so transition and columnCount take the
        // constructor defaults.
        return LayoutInfo(
            offset = offsetState.value.copy(x = x - diffApplied),
            swiperSize = swiperSize,
            toolbarHeight = toolbarHeight,
            spacing = spacing,
            model = model,
            attributes = attributesWithZoom
        )
    }

    /**
     * zoomPoint is compared with the rectangles as given, so it is in content space. Returns null
     * when no item holds the point; otherwise unzooms all items and snaps x to the half of a
     * two-point item that the point was in.
     */
    fun resetZoom(zoomPoint: Offset): LayoutInfo? {
        val zoomedIndex = this.attributes.indexOfFirst {
            zoomPoint in it.rect
        }

        if (zoomedIndex == -1) return null

        val animatedItem = this.attributes[zoomedIndex]
        // An item 2000 wide starting at 0 with a point at x 800 is near the start, so the first
        // snapping point is used.
        val isNearStart = if (animatedItem.snappingPoints.size == 2) {
            zoomPoint.x < animatedItem.rect.run { left + width / 2 }
        } else {
            true
        }

        val newAttributes = calculateAttributes(swiperSize, spacing, model)

        return this@LayoutInfo.copy(
            offset = Offset(
                x = if (newAttributes[zoomedIndex].snappingPoints.size == 2) {
                    newAttributes[zoomedIndex].snappingPoints[if (isNearStart) 0 else 1]
                } else {
                    newAttributes[zoomedIndex].snappingPoints[0]
                },
                y = offsetState.value.y
            ),
            attributes = newAttributes
        )
    }

    /**
     * Rebuilds the unzoomed pages layout around position: its row is raised, x snaps to its page
     * and y is 0. The transition becomes Pages at progress 1 with no sourceInfo. If the item is
     * missing, z-indexes and the current offset are kept.
     */
    fun stableLayoutInfo(
        position: Position
    ): LayoutInfo {
        val pagesAttrs = calculateAttributes(swiperSize, spacing, model)
        val currentIndex = pagesAttrs.indexOfFirst { it.ids.contains(position.modelItemId) }
        val newAttributes = sortZIndex(currentIndex, pagesAttrs)
        return copy(
            offset = stableOffsetForItem(
                newAttributes,
                position
            ),
            attributes = newAttributes,
            transition = LayoutTransition(
                progress = 1f,
                state = LayoutTransition.State.Pages
            )
        )
    }
}
