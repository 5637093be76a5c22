package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import kotlinx.coroutines.CoroutineScope

@Composable
fun lazyLayoutFlingBehavior(scope: CoroutineScope, context: Context): LazyLayoutBehavior {
    val decayAnimationSpec = rememberSplineBasedDecay<Float>()
    // Keyed only on the decay spec, so a changed scope or context alone does not create a new
    // behavior.
    return remember(decayAnimationSpec) {
        LazyLayoutBehavior(decayAnimationSpec, scope, context)
    }
}

@Composable
fun rememberPagesState(
    model: EditionsReaderModel,
    windowSize: IntSize,
    initialIndex: Int = 0,
    behavior: LazyLayoutBehavior = lazyLayoutFlingBehavior(rememberCoroutineScope(), LocalContext.current),
    imageProvider: EditionsReaderImageProvider = EditionsReaderImageProvider(LocalDensity.current.density),
): MutableState<EditionsReaderPagesState> {

    val coroutineScope = rememberCoroutineScope()

    // Expanded top app bar height converted to pixels with the current density.
    val toolbarHeightPx = with(LocalDensity.current) { TopAppBarDefaults.TopAppBarExpandedHeight.toPx() }
    val layoutInfo = LayoutInfo(windowSize = windowSize, toolbarHeight = toolbarHeightPx, model = model)

    // An out-of-range initialIndex falls back to the first content id; an empty contentIds list
    // throws.
    val currentPosition =
        if (initialIndex < model.contentIds.size && initialIndex >= 0) {
            Position(model.contentIds[initialIndex])
        } else {
            Position(model.contentIds.first())
        }

    // init runs only when there is no saved state; otherwise the saver rebuilds the state, and the
    // position and layout computed above are unused.
    return rememberSaveable(
        stateSaver = EditionsReaderPagesStateSaver(
            model, toolbarHeightPx, windowSize, behavior, coroutineScope, imageProvider,
        ),
        init = {
            mutableStateOf(
                EditionsReaderPagesState(
                    initialPosition = currentPosition,
                    info = layoutInfo,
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
 * Adds the layout offset, e.g. a screen x of 10 with an offset x of 200 gives 210.
 */
internal fun Offset.screenToLayoutCoordinates(state: EditionsReaderPagesState): Offset =
    Offset(x = x + state.layoutOffset.x, y = y + state.layoutOffset.y)
