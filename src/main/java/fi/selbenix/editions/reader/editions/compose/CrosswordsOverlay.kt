/*
 * Embeds a view-based puzzles container in Compose and routes its taps, focus clearing, size
 * changes and release to a ComposePuzzleManager. A position callback tracks whether the host lies
 * fully within the container width, and an effect keyed on that state tells the manager each time
 * the puzzles become visible. rememberPuzzleManager builds the manager once per composition from
 * the page's crossword model, or gives null when the page has none.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import fi.selbenix.editions.reader.crosswords.PuzzlesViewContainer
import fi.selbenix.editions.reader.editions.Page

/**
 * Hosts the puzzles view and calls ComposePuzzleManager.puzzlesDidAppear() when the puzzles
 * become fully visible horizontally.
 */
@Composable
internal fun CrosswordsOverlay(containerSize: IntSize, manager: ComposePuzzleManager) {
	// Starts as NotShown; only a fully on-screen position sets Visible, and only a fully
	// off-screen one turns Visible into Invisible, so a partly visible container keeps its last
	// state.
	var visible by remember { mutableStateOf(Visibility.NotShown) }
	var composableSize by remember { mutableStateOf<IntSize?>(null) }
	AndroidView(
		factory = { context ->
			val puzzlesView = PuzzlesViewContainer(
				context,
				{},
				{
					manager.clearFocus()
				}
			)
			manager.setContainerView(context, puzzlesView)
			puzzlesView
		},
		modifier = Modifier
			.fillMaxSize()
			.pointerInput(Unit) {
				detectTapGestures { manager.handleTap(it) }
			}
			.onGloballyPositioned { coordinates ->
				val containerTopLeft = coordinates.localToRoot(Offset.Zero)
				// Example: left edge 100 and width 300 give right 400, which fits a container 400
				// wide; left 120 gives right 420, matching neither branch, so the state stays as
				// it was.
				val containerRight = containerTopLeft.x + coordinates.size.width
				when {
					containerTopLeft.x >= 0 && containerRight <= containerSize.width -> {
						// The container is fully on the screen horizontally.
						if (visible != Visibility.Visible) visible = Visibility.Visible
					}
					containerRight < 0 || containerTopLeft.x > containerSize.width -> {
						// The puzzles are totally off-screen.
						if (visible == Visibility.Visible) visible = Visibility.Invisible
					}
				}

				// Lay the puzzles out again only when the size has changed.
				if (composableSize != coordinates.size) {
					composableSize = IntSize(coordinates.size.width, coordinates.size.height)
					// The manager re-lays out the puzzles only when the measured size differs from
					// the stored one.
					manager.updatePuzzlesLayouts(coordinates.size)
				}
			},
		update = {},
		onReset = {},
		onRelease = {
			manager.invalidate()
		}
	)

	// Restarts only when the state changes, so puzzlesDidAppear runs once per move to Visible,
	// such as after the puzzles scroll off-screen and back.
	LaunchedEffect(visible) {
		when (visible) {
			Visibility.Visible -> manager.puzzlesDidAppear()
			Visibility.Invisible, Visibility.NotShown -> Unit
		}
	}
}

@Composable
fun rememberPuzzleManager(page: Page, didStartFillingCrossword: () -> Unit): ComposePuzzleManager? {
	val crosswordsModel = page.crosswordsModel ?: return null
	val keyboardController = LocalSoftwareKeyboardController.current
	// With no keys, the manager is built once and kept across recompositions.
	return remember {
		val issueContentsPath = page.paths.fileSource.issueContentsDir.absolutePath
		ComposePuzzleManager(page, crosswordsModel, issueContentsPath, keyboardController, didStartFillingCrossword)
	}
}
