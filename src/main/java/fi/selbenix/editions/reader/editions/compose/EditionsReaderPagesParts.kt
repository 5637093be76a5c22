/*
 * Composable pieces of the pages screen that switch with state.mode. The top bar is drawn only
 * outside LayoutTransition.State.Pages, while the grid button is drawn only inside it, so exactly
 * one of the two is on screen. GridButtonIcon draws the grid sign on a Canvas.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector

/**
 * The toolbar over the reader: shown while the thumbnail grid is, with the table of contents
 * button when the edition has one.
 */
@Composable
internal fun EditionsReaderPagesTopBar(
    state: EditionsReaderPagesState,
    editionsReaderModel: EditionsReaderModel,
    openDrawer: Boolean,
    onToggleDrawer: () -> Unit,
) {
    if (state.mode != LayoutTransition.State.Pages) {
        // The menu button appears only when openDrawer is true; its clicks go to onToggleDrawer.
        ToolBar(model = editionsReaderModel, showMenuButton = openDrawer, onMenuClick = onToggleDrawer)
    }
}

/**
 * The pages, with the button that opens the thumbnail grid over them.
 */
@Composable
internal fun EditionsReaderPagesBody(
    modifier: Modifier,
    state: EditionsReaderPagesState,
    analyticsCollector: AnalyticsCollector,
    internalLinkClicked: (EditionsLink) -> Unit,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway?,
    gridButtonClicked: () -> Unit,
) {
    // The outer Box fills the screen so the grid button can be aligned to its top start; the
    // caller's modifier goes to the Swiper only.
    Box(modifier = Modifier.fillMaxSize()) {
        Swiper(
            state = state,
            modifier = modifier,
            analyticsCollector = analyticsCollector,
            onLinkClicked = internalLinkClicked,
            edition = edition,
            bookmarksGateway = bookmarksGateway,
        )
        if (state.mode == LayoutTransition.State.Pages) {
            GridButton(modifier = Modifier.align(Alignment.TopStart).padding(8.dp), onClick = gridButtonClicked)
        }
    }
}

/**
 * Four white squares, the sign of the thumbnail grid.
 */
@Composable
internal fun GridButtonIcon() {
    Canvas(modifier = Modifier.size(24.dp)) {
        // Two cells of 0.42 of the width plus a gap of 0.16 fill it exactly: at 24 dp, cells of
        // 10.08 dp, a 3.84 dp gap, and the second column starting at 13.92 dp.
        val cell = size.width * 0.42f
        val gap = size.width - 2 * cell
        for (row in 0..1) {
            for (column in 0..1) {
                drawRect(Color.White, topLeft = Offset(column * (cell + gap), row * (cell + gap)), size = Size(cell, cell))
            }
        }
    }
}
