/*
 * Fills its parent with a box that records its measured pixel size into the shared
 * LinksOverlayState, which handleTap needs in order to map taps into page coordinates. In debug
 * mode it also paints every page link as a translucent red rectangle, scaled from page units to
 * overlay pixels. rememberLinksOverlayState keeps the state built from the first page and callback
 * it receives, because remember has no keys.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page

@Composable
fun LinksOverlay(state: LinksOverlayState, isDebug: Boolean = false) {
    // Until this layout callback runs, state.size stays zero, so taps are ignored.
    Box(
        Modifier.fillMaxSize().onGloballyPositioned { layoutCoordinates ->
            state.size = layoutCoordinates.size
        },
        contentAlignment = Alignment.TopStart
    ) {
        if (isDebug) {
            // Highlights the link areas, scaled from page coordinates to the overlay size
            Canvas(Modifier.fillMaxSize()) {
                // Overlay pixels per page unit, for example 1080 px over a 540 wide page gives 2,
                // so a link at left 100 is drawn at x 200.
                val widthFactor = state.size.width.toFloat() / state.page.size.width
                val heightFactor = state.size.height.toFloat() / state.page.size.height
                // A null links list draws nothing.
                state.page.links?.forEach { link ->
                    val topLeft = Offset(link.rect.left * widthFactor, link.rect.top * heightFactor)
                    drawRect(
                        color = Color(0x88ff0000),
                        topLeft = topLeft,
                        size = Size(
                            link.rect.width() * widthFactor,
                            link.rect.height() * heightFactor
                        ),
                    )
                }
            }
        }
    }
}

@Composable
fun rememberLinksOverlayState(
    page: Page,
    onLinkClicked: (EditionsLink) -> Unit,
) = remember { LinksOverlayState(page, onLinkClicked) }
