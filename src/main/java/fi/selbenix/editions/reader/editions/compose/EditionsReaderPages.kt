/*
 * Renders the edition reader's page view. A table-of-contents drawer wraps a scaffold holding the
 * top bar and the page body, and a custom lazy layout places spreads at precomputed rects. Pointer
 * gestures are forwarded to EditionsReaderPagesState, which holds the mode, the layout offset and
 * the per-item layout attributes. Each measure pass reads those to pick which items to compose and
 * where to place them. The spread composables take zoom, window size, transition and callbacks
 * from one SpreadInteractor, and in grid mode they add a selection border and a bookmark button on
 * top.
 */
package fi.selbenix.editions.reader.editions.compose

import android.annotation.SuppressLint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.lazy.layout.LazyLayout
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent

import java.util.UUID

import kotlinx.coroutines.launch

/**
 * The suppression covers the scaffold's content lambda, which ignores its padding parameter, so
 * the body is laid out without the scaffold's insets.
 */
@SuppressLint("UnusedMaterial3ScaffoldPaddingParameter")
@Composable
internal fun EditionsReaderPages(
    model: EditionsReaderModel,
    state: EditionsReaderPagesState,
    modifier: Modifier = Modifier,
    gridButtonClicked: () -> Unit,
    analyticsCollector: AnalyticsCollector,
    onLinkClicked: (EditionsLink) -> Unit,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway?,
    onEvent: (EditionsReaderEvent) -> Unit
) {
    // The drawer starts closed, and remember keeps the same drawer state across recompositions.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    // Opening and closing the drawer are suspend calls, so the click handler needs a
    // composition-bound scope to launch them in.
    val scope = rememberCoroutineScope()
    // Tapping an article builds a Position from the link id and jumps there through the same path
    // a grid tap uses; this code does not close the drawer afterwards.
    TableOfContentsDrawer(
        state = drawerState,
        model = model,
        onArticleClick = { linkId: UUID ->
            state.goToPositionFromTapOnGrid(Position(linkId))
        },
        onEvent = onEvent,
        content = { openDrawer ->
            Scaffold(
                topBar = {
                    EditionsReaderPagesTopBar(
                        state = state,
                        editionsReaderModel = model,
                        openDrawer = openDrawer,
                        onToggleDrawer = {
                            // Opens the table of contents drawer, or closes it when already open
                            scope.launch {
                                // isOpen is read when the coroutine runs, so each click flips
                                // whatever state the drawer is in at that moment.
                                if (drawerState.isOpen) {
                                    drawerState.close()
                                } else {
                                    drawerState.open()
                                }
                            }
                        }
                    )
                },
                content = {
                    EditionsReaderPagesBody(
                        modifier = modifier,
                        state = state,
                        analyticsCollector = analyticsCollector,
                        internalLinkClicked = onLinkClicked,
                        edition = edition,
                        bookmarksGateway = bookmarksGateway,
                        gridButtonClicked = gridButtonClicked
                    )
                }
            )
        }
    )
}

/**
 * Draws a 50dp square icon button on a translucent black background.
 */
@Composable
internal fun GridButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    IconButton(
        onClick = onClick,
        modifier = modifier
            .background(Color(0x66000000), RectangleShape)
            .size(50.dp),
    ) {
        GridButtonIcon()
    }
}

/**
 * Emits the page and then the overlay as siblings, so the item yields two placeables; placeItem
 * puts both at the same origin and the overlay lands on top.
 */
@Composable
internal fun BackSpread(
    back: EditionsSpreadModel.Back,
    spreadInteractor: SpreadInteractor
) {
    PageItem(
        page = back.page,
        imageProvider = spreadInteractor.imageProvider,
        scale = spreadInteractor.zoom,
        containerSize = spreadInteractor.windowSize,
        didStartFillingCrossword = { spreadInteractor.didStartFillingCrossword(back.page) },
        onLinkClicked = spreadInteractor.onLinkClicked,
        transition = spreadInteractor.transition
    )

    GridItemOverlay(back, spreadInteractor)
}

/**
 * Same structure as BackSpread, for the cover page.
 */
@Composable
internal fun CoverSpread(
    cover: EditionsSpreadModel.Cover,
    spreadInteractor: SpreadInteractor
) {
    PageItem(
        page = cover.page,
        imageProvider = spreadInteractor.imageProvider,
        scale = spreadInteractor.zoom,
        containerSize = spreadInteractor.windowSize,
        didStartFillingCrossword = { spreadInteractor.didStartFillingCrossword(cover.page) },
        onLinkClicked = spreadInteractor.onLinkClicked,
        transition = spreadInteractor.transition
    )

    GridItemOverlay(cover, spreadInteractor)
}

/**
 * Two pages share the row with equal weights, so each gets half the item's width; a 1000 px rect
 * gives 500 px per page.
 */
@Composable
internal fun SpreadItem(
    spread: EditionsSpreadModel.Spread,
    spreadInteractor: SpreadInteractor
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        PageItem(
            modifier = Modifier.weight(1f),
            page = spread.left,
            imageProvider = spreadInteractor.imageProvider,
            scale = spreadInteractor.zoom,
            containerSize = spreadInteractor.windowSize,
            didStartFillingCrossword = { spreadInteractor.didStartFillingCrossword(spread.left) },
            onLinkClicked = spreadInteractor.onLinkClicked,
            transition = spreadInteractor.transition
        )
        PageItem(
            modifier = Modifier.weight(1f),
            page = spread.right,
            imageProvider = spreadInteractor.imageProvider,
            scale = spreadInteractor.zoom,
            containerSize = spreadInteractor.windowSize,
            didStartFillingCrossword = { spreadInteractor.didStartFillingCrossword(spread.right) },
            onLinkClicked = spreadInteractor.onLinkClicked,
            transition = spreadInteractor.transition
        )
    }

    // The overlay is emitted outside the row, so it covers the whole spread and not just one page.
    GridItemOverlay(spread, spreadInteractor)
}

@Composable
internal fun GridItemOverlay(
    spread: EditionsSpreadModel,
    spreadInteractor: SpreadInteractor
) {
    // In the Pages layout nothing is drawn over spreads; the overlay exists only in grid and
    // transition states.
    if (spreadInteractor.transition.state == LayoutTransition.State.Pages) {
        return
    }
    // Only the selected spread gets the border and, when a gateway is present, the bookmark
    // button.
    if (spreadInteractor.isSelected && spreadInteractor.transition.state != LayoutTransition.State.Pages) {
        // The border fades as the transition progresses: at progress 0 it is fully opaque, at 1 it
        // is invisible.
        SelectedBorder(1.0f - spreadInteractor.transition.progress)
        spreadInteractor.bookmarksGateway?.let { gateway ->
            // The bookmark button fades out faster than the border
            val alpha = 1.0f - spreadInteractor.transition.progress * 3
            // With the tripled rate, progress 0.2 gives alpha 0.4 and the button reaches 0 at one
            // third of the transition.
            BookmarkButton(
                spread = spread,
                edition = spreadInteractor.edition,
                bookmarksGateway = gateway,
                modifier = Modifier.alpha(alpha)
            )
        }
    }
}

/**
 * The parameter is applied directly as the canvas alpha. A stroke is centred on its path, so the
 * rect is inset by half the stroke width to keep the whole line inside the canvas: with a 10 px
 * border the rect starts at 5,5 and is 10 px smaller in each dimension.
 */
@Composable
internal fun SelectedBorder(progress: Float) {
    Canvas(modifier = Modifier
        .fillMaxSize()
        .alpha(progress)) {
        val (width, height) = size
        val borderWidth = 5.dp.toPx()
        val color = Color(0xFF00AAEB)
        drawRect(
            color = color,
            topLeft = Offset(x = borderWidth / 2, y = borderWidth / 2),
            size = Size(width - borderWidth, height - borderWidth),
            style = Stroke(width = borderWidth)
        )
    }
}

/**
 * Hosts the lazy layout of spreads and routes every gesture into the pages state.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Swiper(
    state: EditionsReaderPagesState,
    modifier: Modifier = Modifier,
    analyticsCollector: AnalyticsCollector,
    onLinkClicked: (EditionsLink) -> Unit,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway?
) {
    // The touch connection is remembered so the gesture detector and the items built by the
    // provider share one instance.
    val touchConnection = remember { TouchConnection() }
    // The provider is rebuilt on every recomposition with the current callbacks and edition.
    val itemProvider = EditionsReaderPagesItemProvider(state, analyticsCollector, onLinkClicked, touchConnection, edition, bookmarksGateway)
    // The Unit key keeps the same gesture coroutine running across recompositions rather than
    // restarting it.
    val gestureModifier = modifier.pointerInput(Unit) {
        // Double tap is checked per gesture through a lambda, so it turns off as soon as the state
        // leaves Pages mode. When an interaction ends, the state settles into a stable position
        // for that interaction type.
        detectZoomGesturesAndFling(
            touchConnection = touchConnection,
            config = DetectZoomGesturesAndFlingConfig(
                disableDoubleTap = { state.mode != LayoutTransition.State.Pages }
            ),
            onZoom = { centroid: Offset, pan: Offset, zoom: Float, _: Float ->
                state.onZoom(centroid = centroid, zoom = zoom, pan = pan)
            },
            onFling = { velocity: Velocity -> state.onFling(velocity) },
            onPan = { translation: Offset, centroid: Offset -> state.onDrag(pan = translation, centroid = centroid) },
            onTap = { offset: Offset -> state.onTap(offset) },
            onDoubleTap = { offset: Offset -> state.onDoubleTap(offset) },
            onTouched = { state.onTouched() },
            onInteractionFinished = { interactionType: InteractionType -> state.moveToStablePosition(interactionType) }
        )
    }
    // Each pass asks the provider for the indices whose rects fall inside the state's current
    // boundaries; only those are composed and measured.
    LazyLayout(
        itemProvider = { itemProvider },
        modifier = gestureModifier,
        measurePolicy = { constraints ->
            val itemsIndexesInRange = itemProvider.getItemsIndexesInRange(
                rect = state.getBoundaries(constraints)
            )

            val itemsPlaceables = mutableMapOf<Int, List<Placeable>>()

            // Each visible item is measured at exactly the size of its layout rect
            itemsIndexesInRange.forEach {
                // Indices from the provider are used directly as keys into the current layout
                // attributes, so both must describe the same item list.
                val attributes = state.layoutInfo.value.attributes[it]

                // Width and height are truncated to whole pixels, so a 499.7 px rect is measured
                // at exactly 499 px.
                val itemConstraints = Constraints(
                    minWidth = attributes.rect.width.toInt(),
                    maxWidth = attributes.rect.width.toInt(),
                    minHeight = attributes.rect.height.toInt(),
                    maxHeight = attributes.rect.height.toInt()
                )
                // A single item can return several placeables, for example a page plus its
                // overlay; all are stored under the item's index.
                itemsPlaceables[it] = measure(it, itemConstraints)
            }

            layout(
                width = constraints.maxWidth,
                height = constraints.maxHeight,
                placementBlock = {
                    itemsPlaceables.forEach { (index, placeables) ->
                        placeItem(state, state.layoutInfo.value.attributes[index], placeables)
                    }
                }
            )
        }
    )
}

// Places the item at its layout position shifted by the current layout offset
private fun Placeable.PlacementScope.placeItem(
    state: EditionsReaderPagesState,
    attributes: ItemLayoutAttributes,
    placeables: List<Placeable>
) {
    // Layout rects are in content coordinates, so the scroll offset is subtracted: a rect left of
    // 1200 with an offset x of 1000 is placed at 200.
    val x = attributes.rect.left.toInt() - state.layoutOffset.x.toInt()
    val y = attributes.rect.top.toInt() - state.layoutOffset.y.toInt()
    placeables.forEach {
        // Every placeable of an item shares the same position and zIndex, and placeRelative
        // mirrors x in right-to-left layouts.
        it.placeRelative(x, y, attributes.zIndex)
    }
}
