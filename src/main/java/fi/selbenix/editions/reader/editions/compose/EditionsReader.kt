/*
 * These composables connect the reader's page state to the host's callbacks. EditionsReader builds
 * a pages state that opens at the stored page index and feeds the measured swiper size back into
 * that state. Small effect composables turn the state's shared flows and host flows into analytics
 * events, saved progress, ad navigation and cache purges. Back presses leave grid mode first and
 * otherwise call onExit. Each collector runs in a LaunchedEffect keyed on its flow or state, so
 * collection restarts whenever a new instance is passed in.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.ReadingProgressStore
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderOrientation
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import java.util.UUID

/**
 * The public-facing entry point of the Editions Reader library.
 */
@Composable
public fun EditionsReader(
    model: EditionsReaderModel,
    progressStore: ReadingProgressStore,
    dynamicAdsViewModelUpdater: EditionsReaderDynamicAdsViewModelUpdater?,
    bookmarksGateway: BookmarksGateway?,
    onTrimMemoryFlow: SharedFlow<Int>,
    onEvent: (EditionsReaderEvent) -> Unit,
    onExit: () -> Unit,
) {
    // The view's context is captured here and later used to launch link URLs.
    val context = LocalView.current.context
    val configuration = LocalConfiguration.current
    // The orientation is read at composition time, and the remembered callbacks below use it as a
    // key, so a rotation recreates them with the new value.
    val orientation = configuration.analyticsOrientation()
    // Starts at IntSize.Zero and changes only from onGloballyPositioned; because it is state, each
    // change recomposes and passes the new size to rememberPagesState.
    var windowSize by remember { mutableStateOf(IntSize.Zero) }
    val softwareKeyboardController = LocalSoftwareKeyboardController.current

    // The starting page comes from the progress store, keyed by the edition id parsed as a UUID;
    // UUID.fromString throws if the id is not in UUID form.
    val pagesState = rememberPagesState(
        model = model,
        windowSize = windowSize,
        initialIndex = progressStore.currentPageIndex(UUID.fromString(model.edition.id)),
    )

    // Remembering the lambda gives AnalyticsCollector the same function instance until the state,
    // callback or orientation changes.
    val onPageDrawn: (
        (Page) -> Unit
    ) = remember(pagesState, onEvent, orientation) {
        fun(page: Page) {
            // pagesState.value is read when the page is drawn, not when the lambda is created, so
            // the indices come from the current layout.
            val pageIndex = pagesState.value.indexForPosition(currentPosition = Position(modelItemId = page.id))
            val contentIndex = pagesState.value.contentIndexForPosition(currentPosition = Position(modelItemId = page.id))

            // Drawing a page emits DidStartFillingCrossword only when the state reports a content
            // index for it; otherwise nothing is sent.
            if (contentIndex != null) {
                onEvent(
                    EditionsReaderEvent.DidStartFillingCrossword(
                        pageIndex = pageIndex,
                        contentIndex = contentIndex,
                        orientation = orientation,
                    ),
                )
            }
        }
    }

    // The collector is created again on every recomposition; only its onPageDrawn callback is
    // remembered.
    val analyticsCollector = AnalyticsCollector(onPageDrawn = onPageDrawn)

    // Effect handlers
    DetectOrientationChanges(configuration = configuration, onEvent = onEvent)
    // Each effect gets the current state value; the effects keyed on the state or its flows
    // relaunch when those change.
    TrimMemory(onTrimMemoryFlow = onTrimMemoryFlow, state = pagesState.value)
    OpenInitialPageEvent(state = pagesState.value, orientation = orientation, onEvent = onEvent)
    ListenToDynamicAdsUpdates(dynamicAdsViewModelUpdater = dynamicAdsViewModelUpdater, pagesState = pagesState.value)

    /*
     * While the grid is visible, back returns from the grid to the current page; otherwise it exits the reader.
     */
    BackHandler(enabled = true) {
        if (pagesState.value.mode == LayoutTransition.State.Grid) {
            pagesState.value.goToPositionFromTapOnGrid(position = pagesState.value.currentPosition)
        } else {
            onExit()
        }
    }

    // Keyed on context and onEvent, so a new host callback or context replaces the link handler.
    val onLinkClicked: (EditionsLink) -> Unit =
        remember(context, onEvent) {
            fun(link: EditionsLink) {
                val url = link.url.toString()
                // The URL opens before the event is reported, so DidOpenLink is sent only after
                // openUrl returns without throwing.
                CommonIntentLauncher.openUrl(url = url, context = context)
                onEvent(EditionsReaderEvent.DidOpenLink(link = link))
            }
        }

    MaterialTheme {
        // The black background fills the area outside the safe-drawing insets, and the content
        // stays clear of system bars and cutouts.
        Box(
            modifier = Modifier
                .background(color = Color.Black)
                .safeDrawingPadding()
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // This composable draws nothing; it only hosts the collectors for navigation and
            // spread changes.
            CaptureSwiperEvents(
                state = pagesState.value,
                orientation = orientation,
                dynamicAdsViewModelUpdater = dynamicAdsViewModelUpdater,
                progressStore = progressStore,
                onEvent = onEvent,
                edition = model.edition,
                keyboardController = softwareKeyboardController,
            )

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.ime), // pad for the on-screen keyboard
                contentAlignment = Alignment.TopStart,
            ) {
                EditionsReaderPages(
                    model = model,
                    state = pagesState.value,
                    modifier = Modifier
                        .fillMaxSize()
                        .onGloballyPositioned { layoutCoordinates ->
                            if (pagesState.value.swiperSize != layoutCoordinates.size &&
                                layoutCoordinates.size.width > 0 &&
                                layoutCoordinates.size.height > 0
                            ) {
                                // Updating windowSize recomposes with the new size for
                                // rememberPagesState, and updateSize tells the existing state at
                                // once.
                                windowSize = layoutCoordinates.size
                                pagesState.value.updateSize(layoutCoordinates.size)
                            }
                        },
                    gridButtonClicked = {
                        pagesState.value.goToGrid()
                        onEvent(EditionsReaderEvent.DidNavigateToGridView(gesture = EditionsReaderGesture.Tap, orientation = orientation))
                        // hide the keyboard if present
                        softwareKeyboardController?.hide()
                    },
                    analyticsCollector = analyticsCollector,
                    onLinkClicked = onLinkClicked,
                    edition = model.edition,
                    bookmarksGateway = bookmarksGateway,
                    onEvent = onEvent,
                )
            }
        }
    }
}

@Composable
public fun DetectOrientationChanges(configuration: Configuration, onEvent: (EditionsReaderEvent) -> Unit) {
    // The snapshotFlow reads configuration.orientation for the collector.
    CollectWithInitialSkip(
        flow = snapshotFlow { configuration.orientation },
        onCollect = remember(configuration, onEvent) {
            {
                // The emitted value is ignored; the orientation is computed again from the
                // configuration captured by the remembered lambda.
                val newOrientation = configuration.analyticsOrientation()
                onEvent(EditionsReaderEvent.DidRotateToOrientation(orientation = newOrientation))
            }
        },
    )
}

@Composable
internal fun OpenInitialPageEvent(
    state: EditionsReaderPagesState,
    orientation: EditionsReaderOrientation,
    onEvent: (EditionsReaderEvent) -> Unit,
) {
    // rememberSaveable keeps the flag across configuration changes and saved-state restores, so
    // rotating does not send the opening event again.
    var firstRun by rememberSaveable { mutableStateOf(true) }
    LaunchedEffect(firstRun) {
        if (!firstRun) return@LaunchedEffect

        // The flag is cleared before the event is sent; the key change relaunches the effect,
        // which then returns at the guard above.
        firstRun = false

        // At launch, currentPosition reflects the initial index given to rememberPagesState, so
        // this reports the page the reader opened on.
        val pageIndex = state.indexForPosition(currentPosition = state.currentPosition)
        val contentIndex = state.contentIndexForPosition(currentPosition = state.currentPosition)

        onEvent(
            EditionsReaderEvent.DidNavigateToPage(pageIndex = pageIndex, contentIndex = contentIndex, gesture = state.latestGesture, orientation = orientation),
        )
    }
}

@Composable
internal fun TrimMemory(onTrimMemoryFlow: SharedFlow<Int>, state: EditionsReaderPagesState) {
    // The trim level that is emitted is ignored; every emission purges the image cache, whatever
    // its level.
    LaunchedEffect(onTrimMemoryFlow) {
        onTrimMemoryFlow.collect {
            state.imageProvider.purgeCache()
        }
    }
}

@Composable
internal fun ListenToDynamicAdsUpdates(dynamicAdsViewModelUpdater: EditionsReaderDynamicAdsViewModelUpdater?, pagesState: EditionsReaderPagesState) {
    // With no updater, no effect is composed and ad view models are never pushed into the state.
    if (dynamicAdsViewModelUpdater != null) {
        // Keyed on the state so a new state restarts collection; distinctUntilChanged skips
        // consecutive equal view models, so updateModel runs only on real changes.
        LaunchedEffect(pagesState) {
            dynamicAdsViewModelUpdater.viewModelSharedFlow
                .distinctUntilChanged()
                .collect { viewModel ->
                    pagesState.updateModel(viewModel)
                }
        }
    }
}

@Composable
internal fun CaptureSwiperEvents(
    state: EditionsReaderPagesState,
    orientation: EditionsReaderOrientation,
    dynamicAdsViewModelUpdater: EditionsReaderDynamicAdsViewModelUpdater?,
    progressStore: ReadingProgressStore,
    onEvent: (EditionsReaderEvent) -> Unit,
    edition: LegacyEdition,
    keyboardController: SoftwareKeyboardController?,
) {
    LaunchedEffect(state.currentPositionSharedFlow) {
        // distinctUntilChanged means a repeated identical position sends no duplicate event and no
        // duplicate progress write.
        state.currentPositionSharedFlow.distinctUntilChanged().collect { position ->
            val pageIndex = state.indexForPosition(currentPosition = position)
            val contentIndex = state.contentIndexForPosition(currentPosition = position)
            onEvent(
                EditionsReaderEvent.DidNavigateToPage(pageIndex = pageIndex, contentIndex = contentIndex, gesture = state.latestGesture, orientation = orientation),
            )
            // Any navigation hides the soft keyboard, for example after a swipe away from a page
            // with a focused text field.
            keyboardController?.hide()
            // The saved page index is the value rememberPagesState reads as initialIndex the next
            // time this edition opens.
            progressStore.storeCurrentIndex(UUID.fromString(edition.id), pageIndex)
        }
    }

    // Spread changes are collected even with no ad updater; in that case the safe call does
    // nothing.
    LaunchedEffect(state.currentSpreadIndexSharedFlow) {
        state.currentSpreadIndexSharedFlow.distinctUntilChanged().collect { spreadIndex ->
            dynamicAdsViewModelUpdater?.handleNavigation(spreadIndex)
        }
    }
}
