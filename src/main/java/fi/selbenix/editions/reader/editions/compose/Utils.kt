/*
 * Compose effects that report only the changes of a flow after its first value, plus pure helpers
 * for orientation, scaling a size to fit, and rectangle overlap.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

import fi.selbenix.editions.reader.editions.analytics.EditionsReaderOrientation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Calls onCollect for each distinct value after the first. Because the flag survives recreation,
 * the first value after recreation is delivered, not skipped.
 */
@Composable
fun<T> CollectWithInitialSkip(
    flow: Flow<T>,
    onCollect: (value: T) -> Unit
) {
    // Saved across recreation, so the first emission is only skipped once
    var initialEmission by rememberSaveable { mutableStateOf(true) }
    LaunchedEffect(flow) {
        flow.distinctUntilChanged().collect { value ->
            if (initialEmission) {
                initialEmission = false
            } else {
                onCollect(value)
            }
        }
    }
}

/**
 * The flag lives only in memory, so after recreation the first value is skipped again. A new flow
 * restarts the effect without resetting the flag, so its first value is delivered.
 */
@Composable
fun<T> CollectChanges(
    flow: Flow<T>,
    onCollect: (value: T) -> Unit
) {
    var initialEmission by remember { mutableStateOf(true) }
    LaunchedEffect(flow) {
        flow.distinctUntilChanged().collect { value ->
            if (initialEmission) {
                initialEmission = false
            } else {
                onCollect(value)
            }
        }
    }
}

/**
 * Equal width and height count as not portrait, so a square screen maps to Landscape below.
 */
fun isPortrait(config: Configuration): Boolean = config.screenWidthDp < config.screenHeightDp

fun Configuration.analyticsOrientation() = when {
    isPortrait(this) -> EditionsReaderOrientation.Portrait
    else -> EditionsReaderOrientation.Landscape
}

fun IntSize.fitIn(container: IntSize): IntSize {
    // The smaller ratio keeps both sides inside the container. For example, 400x200 into 100x100
    // gives min(0.25, 0.5) = 0.25, which yields 100x50. toInt truncates any fraction.
    val scale = minOf(container.width.toDouble() / width, container.height.toDouble() / height)
    return IntSize((width * scale).toInt(), (height * scale).toInt())
}

/**
 * The comparisons are strict, so rectangles that only share an edge, such as one ending at x=10
 * and one starting at x=10, do not intersect.
 */
fun Rect.intersects(other: Rect): Boolean = left < other.right && right > other.left && top < other.bottom && bottom > other.top
