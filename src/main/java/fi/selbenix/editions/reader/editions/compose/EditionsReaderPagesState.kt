/*
 * Holds the reader's current position and its layout info, and turns gestures into new layout info
 * values, while the behaviour object runs the animated moves. Layout info lives in a structurally
 * compared Compose state, so every handler replaces it with a value derived from the old one, and
 * that recomposes the readers. A published position goes into a shared flow, and a collector
 * started in init maps each distinct position to a spread index and emits it on a second flow.
 * Position lookups search the layout attributes by model item id. In portrait a spread has two
 * snapping points, so navigation steps page by page; in landscape it steps spread by spread.
 * rememberPagesState creates the state, and the saver rebuilds it after recreation.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.editions.compose.layouts.LayoutUtils
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The behaviour is remembered against the spline decay spec, so it is rebuilt only when that spec
 * changes.
 */
@Composable
internal fun lazyLayoutFlingBehavior(scope: CoroutineScope, context: Context): LazyLayoutBehavior {
    val decayAnimationSpec = rememberSplineBasedDecay<Offset>()
    return remember(decayAnimationSpec) {
        LazyLayoutBehavior(decayAnimationSpec, scope, context)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun rememberPagesState(
    model: EditionsReaderModel,
    windowSize: IntSize,
    initialIndex: Int = 0,
    behavior: LazyLayoutBehavior = lazyLayoutFlingBehavior(rememberCoroutineScope(), LocalContext.current),
    imageProvider: EditionsReaderImageProvider = EditionsReaderImageProvider(LocalDensity.current.density),
): MutableState<EditionsReaderPagesState> {

    val coroutineScope = rememberCoroutineScope()

    // Converts the expanded top app bar height to pixels with the current density.
    val toolbarHeightPx = with(LocalDensity.current) { TopAppBarDefaults.TopAppBarExpandedHeight.toPx() }
    val layoutInfo = LayoutInfo(swiperSize = windowSize, toolbarHeight = toolbarHeightPx, model = model)

    // An initial index outside the content ids falls back to the first id, and first() throws when
    // the model has no content ids.
    val currentPosition =
        if (initialIndex < model.contentIds.size && initialIndex >= 0) {
            Position(model.contentIds[initialIndex])
        } else {
            Position(model.contentIds.first())
        }

    // The init block runs only on first composition; after recreation the saver restores the
    // state, so the position and layout computed above are then unused.
    return rememberSaveable(
        stateSaver = EditionsReaderPagesStateSaver(
            model, toolbarHeightPx, windowSize, behavior, coroutineScope, imageProvider,
        ),
        init = {
            mutableStateOf(
                EditionsReaderPagesState(
                    currentPosition = currentPosition,
                    layoutInfo = layoutInfo,
                    behavior = behavior,
                    scope = coroutineScope,
                    imageProvider = imageProvider,
                ),
                structuralEqualityPolicy(),
            )
        },
    )
}

/**
 * Adds the layout's scroll offset to a screen point; for example, a tap at (100, 200) with offset
 * (1500, 0) becomes (1600, 200).
 */
internal fun Offset.screenToLayoutCoordinates(state: EditionsReaderPagesState): Offset =
    Offset(x = x + state.layoutOffset.x, y = y + state.layoutOffset.y)

internal class EditionsReaderPagesState(
    currentPosition: Position,
    layoutInfo: LayoutInfo,
    private val behavior: LazyLayoutBehavior,
    private val scope: CoroutineScope,
    val imageProvider: EditionsReaderImageProvider
) {
    // This is a plain var, not Compose state, so a change reaches observers only through
    // publishCurrentPosition.
    var currentPosition = currentPosition
    val layoutInfo: MutableState<LayoutInfo> = mutableStateOf(layoutInfo, structuralEqualityPolicy())

    // Interesting positions
    private val currentPositionMutableSharedFlow = MutableSharedFlow<Position>(
        replay = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
        extraBufferCapacity = 1
    )
    // With no replay and one extra slot that drops the oldest value, emit never suspends, a slow
    // collector sees only the latest position, and a late subscriber gets nothing already sent.
    val currentPositionSharedFlow: SharedFlow<Position> = currentPositionMutableSharedFlow.asSharedFlow()

    // Configured the same way as the position flow, and internal so code elsewhere in the module
    // can emit spread indexes too.
    internal val currentSpreadIndexMutableSharedFlow = MutableSharedFlow<Int>(
        replay = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
        extraBufferCapacity = 1
    )

    val currentSpreadIndexSharedFlow: SharedFlow<Int> = currentSpreadIndexMutableSharedFlow.asSharedFlow()

    // Set to Tap before a grid tap publishes its position, so that code reacting to the publish
    // can tell how the move began.
    var latestGesture: EditionsReaderGesture = EditionsReaderGesture.None

    init {
        // This runs during construction; layoutInfo and both flows are already initialised because
        // they are declared above this block.
        behavior.restoreCurrentItemPosition(this)
        scope.launchWithOuterScope {
            // Because of distinctUntilChanged, publishing the same position twice in a row emits
            // no second spread index.
            currentPositionSharedFlow
                .distinctUntilChanged()
                .collect { position ->
                    currentSpreadIndexMutableSharedFlow.emit(spreadIndexForPosition(position))
                }
        }
    }

    // Layout
    fun updateSize(size: IntSize) {
        // Only the Pages and Grid modes re-layout for a new size; while a transition is running,
        // size changes are ignored.
        when (mode) {
            LayoutTransition.State.Pages -> layoutInfo.value = layoutInfo.value.layoutWithSize(size, currentPosition)
            LayoutTransition.State.Grid -> layoutInfo.value = layoutInfo.value.layoutInfoGrid(currentPosition, size)
            else -> {}
        }
    }

    fun updateModel(viewModel: EditionsReaderModel) {
        // The current position is passed so the rebuilt layout can stay anchored on the page being
        // read.
        layoutInfo.value = layoutInfo.value.layoutWithUpdateModel(viewModel, currentPosition)
    }

    val numItems: Int
        get() = layoutInfo.value.spreads.size

    val spreads: List<EditionsSpreadModel>
        get() = layoutInfo.value.spreads

    // In portrait each page of a spread is its own snapping point; otherwise the whole spread
    // snaps as one unit.
    private fun getNumSnappingPointsPerSpread(): Int {
        if (LayoutUtils.isPortrait(swiperSize)) {
            return 2
        }
        return 1
    }

    fun spreadIndexForPosition(currentPosition: Position): Int {
        // Returns the first attributes entry holding the id; a missing id is logged and mapped to
        // 0.
        return layoutInfo.value.attributes.indexOfFirst { attributes -> attributes.ids.contains(currentPosition.modelItemId) }.let {
            if (it == -1) {
                Log.error("Position $currentPosition not found in attributes")
                return 0
            }
            return it
        }
    }

    // Gives a spread index in landscape and a flat page index in portrait; for example, with ids
    // [a, b, c] and spreads [[a], [b, c]], position c gives 1 in landscape and 2 in portrait. A
    // missing id gives 0.
    fun indexForPosition(currentPosition: Position): Int {
        val ids = layoutInfo.value.ids
        val currentPageIndex = layoutInfo.value.attributes.indexOfFirst { attributes -> attributes.ids.contains(currentPosition.modelItemId) }
        val itemIndex = ids.indexOf(currentPosition.modelItemId)

        if (currentPageIndex == -1 || itemIndex == -1) {
            Log.error("Position $currentPosition not found in attributes")
            return 0
        }

        return when (getNumSnappingPointsPerSpread()) {
            1 -> currentPageIndex
            else -> itemIndex
        }
    }

    fun pageIndexForPosition(currentPosition: Position): Int {
        // Returns -1 for an unknown id without logging.
        return layoutInfo.value.ids.indexOf(currentPosition.modelItemId)
    }

    fun snapPointForPosition(position: Position): Float {
        val targetOffset = layoutOffset.x
        val attributes = layoutInfo.value.attributes.firstOrNull { attributes -> attributes.ids.contains(position.modelItemId) }
            ?: run {
                Log.error("No attributes found for position $position")
                return targetOffset
            }

        // For a zoomed spread without horizontal padding, the current offset is clamped so the
        // viewport stays inside the spread; with rect 1000..3000 and width 1000, an offset of 2500
        // becomes 2000.
        if (attributes.zoom > 1f && attributes.padding.width == 0f) {
            if (targetOffset < attributes.rect.left) return attributes.rect.left
            if (targetOffset > attributes.rect.right - swiperSize.width) return attributes.rect.right - swiperSize.width
            return targetOffset
        }

        val snappingPoints = attributes.snappingPoints
        if (snappingPoints.isEmpty()) {
            Log.error("No snapping points found for position $position")
            return targetOffset
        }

        val itemIndex = attributes.ids.indexOf(position.modelItemId)
        if (itemIndex == -1) {
            Log.error("Position $position not found in attributes")
            return targetOffset
        }

        // A single snapping point is shared by every page of the spread.
        if (snappingPoints.size == 1) return snappingPoints[0]

        // Snapping points are indexed in the same order as the spread's ids.
        return snappingPoints[itemIndex]
    }

    fun centerPointForPosition(position: Position): Offset {
        val targetOffset = layoutOffset
        val attributes = layoutInfo.value.attributes.firstOrNull { attributes -> attributes.ids.contains(position.modelItemId) }
            ?: run {
                Log.error("No attributes found for position $position")
                return targetOffset
            }

        // A one-page spread is centred on its own rect.
        if (attributes.ids.size == 1) return attributes.rect.center

        val itemIndex = attributes.ids.indexOf(position.modelItemId)
        if (itemIndex == -1) {
            Log.error("Position $position not found in attributes")
            return targetOffset
        }

        // For a two-page spread, each page's centre lies a quarter width either side of the
        // spread's centre; with rect 0..2000, that gives 500 for the left page and 1500 for the
        // right.
        return when (itemIndex) {
            0 -> Offset(attributes.rect.center.x - attributes.rect.width / 4, attributes.rect.center.y)
            1 -> Offset(attributes.rect.center.x + attributes.rect.width / 4, attributes.rect.center.y)
            else -> {
                Log.error("Position $position not found in attributes")
                return targetOffset
            }
        }
    }

    fun contentIndexForPosition(currentPosition: Position): Int? {
        // An unknown position (index -1) is coerced to page 0 rather than failing.
        return indexToContentIndex(pageIndexForPosition(currentPosition).coerceAtLeast(0))
    }

    fun indexToContentIndex(index: Int): Int? {
        // One flag per page, true for ads; the content index counts the non-ad pages before the index
        val spreadIndexes = mutableListOf<Boolean>()
        for (spread in layoutInfo.value.spreads) {
            when (spread) {
                is EditionsSpreadModel.Ad -> spreadIndexes.add(true)
                is EditionsSpreadModel.Spread -> spreadIndexes.addAll(arrayOf(false, false))
                else -> spreadIndexes.add(false)
            }
        }

        // For example, spreads [Cover, Ad, Spread] give flags [false, true, false, false]. Index 1
        // gives null, and index 3 gives 2 because two non-ad pages come before it. An index past
        // the flags throws.
        if (spreadIndexes[index]) return null

        var spreadCount = 0
        for (i in 0 until index) {
            if (!spreadIndexes[i]) spreadCount++
        }

        return spreadCount
    }

    fun numAdsBeforeSpread(spread: EditionsSpreadModel): Int {
        // Found with equals; a spread that is not in the list gives -1, so the loop is empty and
        // the count is 0.
        val spreadIndex = layoutInfo.value.spreads.indexOf(spread)
        var numAds = 0
        for (i in 0 until spreadIndex) {
            if (layoutInfo.value.spreads[i].isAd) numAds++
        }

        return numAds
    }

    fun publishCurrentPosition() {
        // Emits from a coroutine, so the caller never suspends and the emission may land after
        // this call returns.
        scope.launchWithOuterScope {
            currentPositionMutableSharedFlow.emit(currentPosition)
        }
    }

    // The viewport rectangle in layout coordinates, grown by padding on each side.
    fun getBoundaries(constraints: Constraints, padding: Int = 50): Rect {
        return Rect(
            left = layoutOffset.x - padding,
            right = layoutOffset.x + constraints.maxWidth + padding,
            top = layoutOffset.y - padding,
            bottom = layoutOffset.y + constraints.maxHeight + padding
        )
    }

    // Mode
    @Suppress("MemberVisibilityCanBePrivate")
    val mode: LayoutTransition.State
        get() = layoutInfo.value.transition.state

    // Navigation
    fun goToGrid() {
        behavior.animateToGrid(state = this@EditionsReaderPagesState)
    }

    fun goToPositionFromTapOnGrid(position: Position) {
        // The position and the gesture are set before publishing and before the animation starts,
        // so both read the new page.
        currentPosition = position
        latestGesture = EditionsReaderGesture.Tap
        publishCurrentPosition()
        behavior.animateToPages(state = this@EditionsReaderPagesState)
    }

    // Interactions
    fun onZoom(centroid: Offset, zoom: Float, pan: Offset) {
        // Any running animation is cancelled first so it does not compete with the live gesture.
        behavior.cancelCurrentJob()

        if (mode == LayoutTransition.State.Grid) return

        // The requested zoom is capped at the limit the behaviour allows before bouncing.
        val bouncedZoom = min(zoom, behavior.maxZoomBeforeBounce(state = this@EditionsReaderPagesState))
        val zoomedAttributes = layoutInfo.value.attributes.firstOrNull { attributes -> attributes.zoom > 1f }
        // Pinching in while nothing is zoomed, or continuing a grid transition that is unfinished
        // or has a source, drives the grid transition; every other case zooms the pages.
        if ((zoomedAttributes == null && zoom < 1f) || layoutInfo.value.transition.progress < 1f || layoutInfo.value.transition.sourceInfo != null) {
            layoutInfo.value = layoutInfo.value.layoutInfoWithGridTransition(currentPosition, bouncedZoom, centroid, pan)
        } else {
            layoutInfo.value = layoutInfo.value.layoutInfoWithZoom(centroid, bouncedZoom, pan)
        }
    }

    private fun processGoToGridOnPanDown(pan: Offset, centroid: Offset): Boolean {
        // Counts as panning down only when y is positive and more than twice |x|; for example,
        // (10, 30) qualifies, but (20, 30) does not because 30 < 40.
        val isPanningDown = pan.y > 0 && pan.y > abs(pan.x * 2)
        val zoomedAttributes = layoutInfo.value.attributes.firstOrNull { attributes -> attributes.zoom > 1f }
        if (mode == LayoutTransition.State.Pages && isPanningDown && zoomedAttributes == null) {
            // A zoom just below 1 with nothing zoomed takes onZoom's grid-transition branch, which
            // starts the move to the grid.
            onZoom(centroid, 0.99f, Offset.Zero)
            return true
        }

        // During a running transition, the vertical pan sets the zoom; with height 1000, pan.y 100
        // gives 1 - 100/400 = 0.75, and an upward pan gives more than 1.
        val zoom = 1f - (pan.y / (swiperSize.height / 2.5f))
        return when (mode) {
            LayoutTransition.State.Running -> {
                onZoom(centroid, zoom, Offset.Zero)
                true
            }
            else -> false
        }
    }

    fun onDrag(pan: Offset, centroid: Offset) {
        if (processGoToGridOnPanDown(pan, centroid)) return

        // When no grid transition takes the gesture, the drag simply pans the layout.
        layoutInfo.value = layoutInfo.value.layoutInfoWithPan(pan)
    }

    fun onDoubleTap(offset: Offset) {
        // A double tap only toggles zoom in pages mode, when no animation runs and the point is
        // inside a zoomable item.
        if (mode != LayoutTransition.State.Pages) return
        if (behavior.isRunning()) return

        if (!layoutInfo.value.offsetIsInAZoomableItem(offset)) return

        behavior.toggleZoomWithAnimation(offset, state = this@EditionsReaderPagesState)
    }

    fun onTap(offset: Offset) {
        if (behavior.isRunning()) return
        // Taps only act in grid mode; the screen point is converted to layout coordinates before
        // the hit test.
        if (mode != LayoutTransition.State.Grid) return

        val position = positionAt(offset.screenToLayoutCoordinates(this@EditionsReaderPagesState))
        goToPositionFromTapOnGrid(position)
    }

    fun onFling(velocity: Velocity) {
        behavior.onFling(velocity, state = this@EditionsReaderPagesState)
    }

    fun onTouched() {
        behavior.cancelCurrentJob()
    }

    fun moveToStablePosition(interactionType: InteractionType) {
        // Pan and zoom settle around their centroid, a fling settles without one, and taps need no
        // settling.
        when (interactionType) {
            is InteractionType.Zoom -> behavior.moveToStablePosition(
                this,
                interactionType.centroid
            )

            is InteractionType.Pan -> behavior.moveToStablePosition(
                this,
                interactionType.centroid
            )

            InteractionType.Fling -> behavior.moveToStablePosition(this)
            InteractionType.Tap,
            InteractionType.DoubleTap -> return
        }
    }

    fun positionAt(offset: Offset): Position {
        val spreads = layoutInfo.value
        // The first spread rect containing the point wins; a miss is logged and keeps the current
        // position.
        val index = spreads.attributes.indexOfFirst { attributes -> attributes.rect.contains(offset) }
        if (index == -1) {
            Log.error("No spread found at $offset")
            return currentPosition
        }

        val spread = spreads.attributes[index]
        // The left half of a spread picks its first id and the right half its last; for a one-page
        // spread both are the same id.
        if (offset.x < spread.rect.center.x) {
            return Position(spread.ids.first())
        }

        return Position(spread.ids.last())
    }

    fun nextPosition(): Position {
        val spreads = layoutInfo.value
        val ids = spreads.ids
        val currentPageIndex = spreads.attributes.indexOfFirst { attributes -> attributes.ids.contains(currentPosition.modelItemId) }
        val itemIndex = ids.indexOf(currentPosition.modelItemId)

        if (currentPageIndex == -1 || itemIndex == -1) {
            Log.error("Current position not found in attributes")
            return currentPosition
        }

        // For example, with ids [a, b, c, d] and spreads [[a], [b, c], [d]], in portrait an
        // unzoomed b goes to c, while a zoomed b goes to d. The last page stays put.
        when (getNumSnappingPointsPerSpread()) {
            1 -> {
                val index = (currentPageIndex + 1).let { if (it > spreads.attributes.size - 1) spreads.attributes.size - 1 else it }
                return Position(spreads.attributes[index].ids.first())
            }
            else -> {
                // A zoomed spread is left as a whole, so paging skips its other page.
                val zoomedAttributes = spreads.attributes[currentPageIndex]
                if (zoomedAttributes.zoom > 1f) {
                    val index = (currentPageIndex + 1).let { if (it > spreads.attributes.size - 1) spreads.attributes.size - 1 else it }
                    if (currentPageIndex == index) return currentPosition
                    return Position(spreads.attributes[index].ids.first())
                } else {
                    val index = (itemIndex + 1).let { if (it > ids.size - 1) ids.size - 1 else it }
                    return Position(ids[index])
                }
            }
        }
    }

    fun previousPosition(): Position {
        val spreads = layoutInfo.value
        val ids = spreads.ids
        val currentPageIndex = spreads.attributes.indexOfFirst { attributes -> attributes.ids.contains(currentPosition.modelItemId) }
        val itemIndex = ids.indexOf(currentPosition.modelItemId)

        if (currentPageIndex == -1 || itemIndex == -1) {
            Log.error("Current position not found in attributes")
            return currentPosition
        }

        // This mirrors nextPosition; a zoomed spread steps back to the previous spread's last id,
        // so the page next to the current one is shown.
        when (getNumSnappingPointsPerSpread()) {
            1 -> {
                val index = (currentPageIndex - 1).let { if (it < 0) 0 else it }
                return Position(spreads.attributes[index].ids.first())
            }
            else -> {
                val zoomedAttributes = spreads.attributes[currentPageIndex]
                if (zoomedAttributes.zoom > 1f) {
                    val index = (currentPageIndex - 1).let { if (it < 0) 0 else it }
                    if (currentPageIndex == index) return currentPosition
                    return Position(spreads.attributes[index].ids.last())
                } else {
                    val index = (itemIndex - 1).let { if (it < 0) 0 else it }
                    return Position(ids[index])
                }
            }
        }
    }

    // Reads the offset state inside the layout info, so a composable reading it recomposes when
    // the offset changes.
    val layoutOffset: Offset
        get() = layoutInfo.value.offsetState.value

    val swiperSize: IntSize
        get() = layoutInfo.value.swiperSize

    // Replaces the layout info with an unzoomed copy derived from the current one.
    fun resetZoom() {
        layoutInfo.value = layoutInfo.value.resetZoom()
    }

    // Replaces the layout info with a copy moved to the given offset.
    fun setOffset(offset: Offset) {
        layoutInfo.value = layoutInfo.value.layoutInfoWithOffset(offset)
    }
}
