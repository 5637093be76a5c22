/*
 * Renders one edition page on a Compose canvas from a remembered PageItemImageState, drawing only
 * the part of the page that lies inside the container plus its safe-content insets. PageItem
 * writes the page's root position and size into that state on every layout pass and bumps a
 * counter that drawPage reads, so these in-place changes still trigger a redraw. drawPage picks
 * either the full bitmap or the thumbnail and maps the visible rectangle into bitmap pixels. It
 * then draws one image, or walks a grid of tiles and draws only those that overlap. In the Pages
 * state, crossword and link overlays are added and share a single tap handler.
 */
package fi.selbenix.editions.reader.editions.compose

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import fi.selbenix.editions.reader.editions.rendering.PageBitmap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PageItem(
    modifier: Modifier = Modifier,
    imageProvider: EditionsReaderImageProvider,
    page: Page,
    scale: Float,
    containerSize: IntSize,
    didStartFillingCrossword: () -> Unit,
    onLinkClicked: (EditionsLink) -> Unit,
    transition: LayoutTransition,
) {
    // The screen density in dots per inch is handed to the image state as its resolution.
    val resolution = LocalContext.current.resources.displayMetrics.densityDpi
    val coroutineScope = rememberCoroutineScope()
    // The state object lives inside a MutableState but is changed in place through position,
    // drawSize and setNewSize, so Compose does not notice those writes on its own.
    val state = rememberPageItemImageState(page, imageProvider, resolution, coroutineScope)

    // HACK: Re-execute onDraw whenever position changes
    // Counts position updates and is read in onDraw
    val positionUpdateCount = remember { mutableIntStateOf(0) }

    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Safe-content insets come back as whole pixels for the current density, and left and right
    // are resolved for the current layout direction.
    val insets = WindowInsets.safeContent
    val safeInsets = Rect(
        left = insets.getLeft(density, layoutDirection).toFloat(),
        top = insets.getTop(density).toFloat(),
        right = insets.getRight(density, layoutDirection).toFloat(),
        bottom = insets.getBottom(density).toFloat(),
    )
    // Any transition state other than Pages draws only the thumbnail, and setNewSize is told the
    // opposite flag.
    val thumbnailOnly = transition.state != LayoutTransition.State.Pages

    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                val root = coordinates.localToRoot(Offset.Zero)
                // Root position can be negative when the page is scrolled past the top or left
                // edge; drawPage clamps it at zero.
                state.value.position = root
                state.value.drawSize = coordinates.size
                // Both fields are written before the counter is bumped, so the redraw sees the new
                // position and size together.
                positionUpdateCount.intValue += 1
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .onSizeChanged { state.value.setNewSize(it, scale, !thumbnailOnly) },
            onDraw = remember<DrawScope.() -> Unit>(state, containerSize, safeInsets, thumbnailOnly) {{
                // Reading positionUpdateCount.intValue here makes the draw depend on the counter bumped in
                // onGloballyPositioned. State is mutated in place, so this read is what causes a
                // redraw when the position changes.
                drawPage(state.value, positionUpdateCount.intValue, containerSize, safeInsets, thumbnailOnly)
            }},
        )

        // Overlays and tap handling exist only while pages are fully shown, not during a
        // transition.
        if (transition.state == LayoutTransition.State.Pages) {
            val puzzleManager = rememberPuzzleManager(page = page, didStartFillingCrossword = didStartFillingCrossword)
            if (puzzleManager != null) {
                CrosswordsOverlay(
                    containerSize = containerSize,
                    manager = puzzleManager,
                )
            }

            val linksOverlayState = rememberLinksOverlayState(page = page, onLinkClicked = onLinkClicked)
            LinksOverlay(
                state = linksOverlayState,
            )

            // Every tap goes to the puzzle manager, if there is one, and then to the links
            // overlay, whatever the first call did.
            val handleTap = remember(puzzleManager, linksOverlayState) {{ offset: Offset ->
                puzzleManager?.handleTap(offset)
                linksOverlayState.handleTap(offset)
            }}
            TapDetection(onTapped = handleTap)
        }
    }
}

/**
 * Draws the on-screen part of the page from the state's bitmap, falling back to the thumbnail and
 * then to a grey placeholder.
 */
fun DrawScope.drawPage(
    state: PageItemImageState,
    positionUpdateCount: Int,
    containerSize: IntSize,
    safeContentInsets: Rect,
    thumbnailOnly: Boolean = false,
    debug: Boolean = false,
) = with (state) {
    val rect = safeContentInsets

    val canvas = drawContext.canvas.nativeCanvas
    // The paint comes from the state and is reused across draws, so color, style and stroke width
    // set below stay on it for later calls.
    val paint = paintContext.paint
    // Visible area in root coordinates, with left and top clamped at zero and right and bottom at
    // container size plus both insets. Example: position (-100, 50), size 1000x1500, container
    // 1080x2000, top inset 100, bottom 50 gives (0, 50, 900, 1550).
    val coordinates = with (state.position) {
        Rect(
            left = maxOf(x, 0f),
            top = maxOf(y, 0f),
            right = minOf(x + drawSize.width, containerSize.width + rect.left + rect.right),
            bottom = minOf(y + drawSize.height, containerSize.height + rect.top + rect.bottom),
        )
    }
    // The thumbnail flag forces the thumbnail; otherwise the full bitmap is used when present, and
    // the result may still be null.
    val selectedBitmap = if (thumbnailOnly) state.thumbnail else state.bitmap ?: state.thumbnail
    // Visible part of the page in local coordinates
    val paintRect = coordinates.translate(-state.position.x, -state.position.y)
    val paintRectLeft = paintRect.left
    val paintRectTop = paintRect.top
    val paintRectRight = paintRect.right
    val paintRectBottom = paintRect.bottom
    // Despite its name, this rectangle is where drawBitmap draws on the canvas, in the page's
    // local coordinates; the earlier example becomes (100, 0, 1000, 1500).
    val srcRect = RectF(paintRectLeft , paintRectTop, paintRectRight, paintRectBottom)
    if (selectedBitmap == null) {
        // Draw a placeholder if we don't have a bitmap
        paint.color = Color.DKGRAY
        // The placeholder covers only the visible area, and an empty rectangle draws nothing.
        canvas.drawRect(srcRect, paint)
    } else if (
        (paintRectLeft  >= paintRectRight) ||
        (paintRectTop >= paintRectBottom)
    ) {
        // Nothing visible to draw
    } else {
        val bw = drawSize.width
        val bh  = drawSize.height
        when (selectedBitmap) {
            is PageBitmap.Image -> {
                val paintWidth = selectedBitmap.bitmap.width
                val paintHeight = selectedBitmap.bitmap.height
                // Local coordinates are scaled into bitmap pixels. Example: left 100 on a 1000
                // wide view with a 2000 pixel bitmap gives 200.
                val pRectLeft = (paintRectLeft * paintWidth / bw).roundToInt()
                val pRectTop = (paintRectTop * paintHeight / bh).roundToInt()
                val pRectRight = (paintRectRight * paintWidth / bw).roundToInt()
                val pRectBottom = (paintRectBottom * paintHeight / bh).roundToInt()
                val pRect = android.graphics.Rect(pRectLeft , pRectTop , pRectRight , pRectBottom )
                canvas.drawBitmap(selectedBitmap.bitmap, pRect, srcRect, paint)
                if (debug) {
                    paint.textSize = 40f
                    canvas.drawText("$pRect - ${pRect.width()}x${pRect.height()}", paintRectLeft + 20f, paintRectTop + 20f + paint.textSize, paint)
                    canvas.drawText("$srcRect - ${srcRect.width()}x${srcRect.height()}", paintRectLeft + 20f, paintRectTop + 20f + paint.textSize * 2 + 10, paint)
                }
            }
            is PageBitmap.TiledImage -> {
                // Same mapping, into the pixel space of the whole tiled image rather than a single
                // tile.
                val paintWidth = selectedBitmap.tiledBitmap.width
                val paintHeight = selectedBitmap.tiledBitmap.height
                val pRectLeft = (paintRectLeft * paintWidth.toFloat() / bw).roundToInt()
                val pRectTop = (paintRectTop * paintHeight.toFloat() / bh).roundToInt()
                val pRectRight = (paintRectRight * paintWidth.toFloat() / bw).roundToInt()
                val pRectBottom = (paintRectBottom * paintHeight.toFloat() / bh).roundToInt()
                val pRect = android.graphics.Rect(pRectLeft , pRectTop , pRectRight , pRectBottom )
                var tileIndex = 0
                var drawnTiles = 0
                val tiledBitmap = selectedBitmap.tiledBitmap
                val tiles = tiledBitmap.bitmaps
                // Tiles sit on a divider by divider grid with integer-divided sizes. Example:
                // width 2050, divider 4 gives 512, and the last column spans 1536 to 2050.
                val tileWidth = tiledBitmap.width / tiledBitmap.divider
                val tileHeight = tiledBitmap.height / tiledBitmap.divider
                for (tile in tiles) {
                    // Row and column come from the tile's position in the list, read as row-major
                    // order.
                    val j = tileIndex / tiledBitmap.divider
                    val i = tileIndex % tiledBitmap.divider
                    val left = i * tileWidth
                    val top = j * tileHeight
                    // The last column and row take the remainder of the image
                    val right = if (i == tiledBitmap.divider -1) tiledBitmap.width else left + tileWidth
                    val bottom = if (j == tiledBitmap.divider -1) tiledBitmap.height else top + tileHeight
                    val imageRect = android.graphics.Rect(
                        left,
                        top,
                        right,
                        bottom,
                    )
                    // Overlap of this tile with the visible pixel rectangle, in whole-image
                    // pixels.
                    val intersection = android.graphics.Rect(
                        max(imageRect.left, pRect.left),
                        max(imageRect.top, pRect.top),
                        min(imageRect.right, pRect.right),
                        min(imageRect.bottom, pRect.bottom),
                    )

                    // The index still advances for skipped tiles so later tiles keep their grid
                    // position.
                    if (intersection.isEmpty) {
                        tileIndex++
                        continue
                    }
                    drawnTiles++

                    val src = RectF(
                        (intersection.left * state.drawSize.width / paintWidth).toFloat() ,
                        (intersection.top * state.drawSize.height / paintHeight).toFloat() ,
                        (intersection.right * state.drawSize.width / paintWidth).toFloat() ,
                        (intersection.bottom * state.drawSize.height / paintHeight).toFloat() ,
                    )

                    // The source rectangle is made tile-relative by subtracting the tile's origin.
                    canvas.drawBitmap(
                        tile,
                        android.graphics.Rect(
                            intersection.left - imageRect.left,
                            intersection.top - imageRect.top,
                            intersection.right - imageRect.left,
                            intersection.bottom - imageRect.top,
                        ),
                        src,
                        paint,
                    )
                    // In debug mode each drawn tile's destination is outlined in red.
                    if (debug) {
                        paint.color = Color.RED
                        paint.strokeWidth = 2f
                        paint.style = Paint.Style.STROKE
                        canvas.drawRect(src, paint)
                    }
                    tileIndex++
                }
                // In debug mode the number of drawn tiles out of the total is shown and logged.
                if (debug) {
                    paint.textSize = 40f
                    paint.style = Paint.Style.FILL
                    canvas.drawText("Tiles: $drawnTiles of ${tiles.size}", paintRectLeft + 20f, paintRectTop + 20f + paint.textSize, paint)
                    Log.debug("Drawing tiles: $drawnTiles of ${tiles.size}")
                }
            }
        }
    }

    // In debug mode a cyan frame is drawn 20 pixels plus the insets inside the visible area.
    if (debug) {
        paint.strokeWidth = 4f
        paint.style = Paint.Style.STROKE
        paint.color = Color.CYAN
        canvas.drawRect(paintRectLeft + 20f + rect.left , paintRectTop + 20f + rect.top , paintRectRight - 20f - rect.right , paintRectBottom - 20f - rect.bottom , paint)
    }
    // Ending the with block on Unit gives drawPage a Unit result instead of the last draw call's
    // value.
    Unit
}

/**
 * The remember has no keys, so the state is built once per call site, and later page, provider,
 * resolution or scope arguments do not replace it.
 */
@Composable
fun rememberPageItemImageState(
    page: Page,
    imageProvider: EditionsReaderImageProvider,
    resolution: Int,
    scope: CoroutineScope
): MutableState<PageItemImageState> = remember {
    mutableStateOf(
        PageItemImageState(
            page = page,
            imageProvider = imageProvider,
            densityDpi = resolution,
            scope = scope,
        )
    )
}
