/*
 * Turns the reader's gestures into animations: fling velocities, the end of a drag and zoom
 * toggles become coroutine animations that write a new offset or an interpolated LayoutInfo into
 * EditionsReaderPagesState. Every entry point branches on state.mode: Pages handles page snapping
 * and zoom, Grid handles vertical scrolling and bouncing, and Running handles a half-done
 * transition between the two. Offset and zoom animations share currentJob, and each launch into it
 * is preceded by cancelCurrentJob. Transitions run in currentGridTransitionJob instead. onFling
 * records a swipe direction in fling, and a later moveToStablePosition consumes it to choose the
 * page to settle on.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.util.ZoomFactor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds no layout state of its own apart from the pending fling and the two job references;
 * everything it reads and animates lives in the EditionsReaderPagesState passed to each call.
 */
internal class LazyLayoutBehavior(
    internal val flingSpec: DecayAnimationSpec<Offset>,
    private val scope: CoroutineScope,
    private val context: Context,
) {

    /**
     * Set by onFling in Pages mode when the content is not in a stable zoom. Read and reset to
     * None by moveToStablePosition once it snaps after a fling; a Grid fling also clears it.
     */
    private var fling: Fling = Fling.None
    /**
     * The running offset, bounce or zoom animation. Only one runs at a time because every launch
     * into it cancels the previous one first.
     */
    internal var currentJob: Job? = null
    /**
     * The running grid/pages transition. cancelCurrentJob does not touch it, so a transition keeps
     * running while offset or zoom animations are cancelled.
     */
    internal var currentGridTransitionJob: Job? = null

    enum class Fling {
        Left,
        Right,
        None;
    }

    // public API

    fun isRunning(): Boolean {
        // Counts both jobs, so a transition still in progress reports as running even when no
        // offset animation is.
        return currentJob?.isActive == true || currentGridTransitionJob?.isActive == true
    }

    fun cancelCurrentJob() {
        currentJob?.cancel()
        currentJob = null
    }

    /**
     * Animates the vertical offset back inside the range from -toolbarHeight to maxOffset.y when
     * it has been dragged or flung past either end. It does nothing while the offset is already
     * inside.
     */
    fun verticalBounceIfNeeded(state: EditionsReaderPagesState) {
        val offset = state.layoutOffset
        val offMinY: Float = -state.layoutInfo.value.toolbarHeight
        val offMaxY: Float = state.layoutInfo.value.maxOffset.y

        val maxDistance = state.layoutInfo.value.maxGridBounceDistance

        // Zero while inside the range, otherwise the overshoot past the nearer bound.
        val distanceFromBounds = abs(offset.y - offset.y.coerceIn(offMinY, offMaxY))

        val normalizedDistanceFromBounds = (distanceFromBounds / maxDistance).coerceIn(0f, 1f)
        // The further past the bounds, the longer the bounce takes
        val baseDuration = 250f
        // The duration grows with the square of the overshoot, from 250 ms at the bound to 500 ms
        // at or beyond maxGridBounceDistance. For example, an overshoot of half the maximum gives
        // 0.25 * 250 + 250 = 312 ms.
        val animationTime = (normalizedDistanceFromBounds * normalizedDistanceFromBounds * baseDuration + baseDuration).toInt()

        if (offset.y < offMinY || offset.y > offMaxY) {
            cancelCurrentJob()

            val target: Float = offset.y.coerceIn(offMinY, offMaxY)
            val animationState = AnimationState(Float.VectorConverter, offset.y)

            currentJob = scope.launch {
                animationState.animateTo(targetValue = target, animationSpec = tween(animationTime)) {
                    // x is the value captured before launch, so every frame writes the same
                    // horizontal offset while y animates.
                    state.setOffset(Offset(offset.x, value))
                }
            }
        }
    }

    /**
     * In Pages mode, the flings handled here are panning a zoomed spread or classifying a swipe
     * for moveToStablePosition. In Grid mode they are vertical scrolling. Flings are ignored while
     * a transition is Running.
     */
    fun onFling(velocity: Velocity, state: EditionsReaderPagesState) {
        when (state.mode) {
            LayoutTransition.State.Pages -> {
                cancelCurrentJob()
                if (offsetIsWithingStableZoomedContent(state)) {
                    if (abs(velocity.y) >= 0.1f || abs(velocity.x) >= 0.1f) {
                        // The earlier cancelCurrentJob has already stopped any animation, so
                        // returning here leaves the content where the finger released it.
                        val attributes = state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f } ?: return
                        val swiperWidth = state.layoutInfo.value.swiperSize.width

                        // The velocity is negated because the layout offset moves opposite to the
                        // finger.
                        val animationState = AnimationState(Offset.VectorConverter, state.layoutOffset, Offset(-velocity.x, -velocity.y))

                        currentJob = scope.launch {
                            animationState.animateDecay(flingSpec) {
                                // Keep the offset horizontally within the zoomed item
                                val x = value.x.coerceIn(attributes.rect.left, attributes.rect.right - swiperWidth)
                                state.setOffset(Offset(x, value.y))
                                if (x != value.x) {
                                    // Ends the decay as soon as it hits a horizontal edge instead
                                    // of letting it keep pushing against the clamp; the vertical
                                    // motion stops with it.
                                    cancelAnimation()
                                }
                            }
                        }
                    } else {
                        return
                    }
                } else {
                    // A swipe counts only if it is faster than 1000 horizontally and mostly
                    // horizontal. A positive x velocity (finger moving right) is recorded as Left,
                    // which moveToStablePosition turns into the previous page.
                    val isHorizontal = abs(velocity.x) > abs(velocity.y)
                    if (velocity.x > 1000 && isHorizontal) {
                        fling = Fling.Left
                        state.latestGesture = EditionsReaderGesture.LeftSwipe
                    } else if (velocity.x < -1000 && isHorizontal) {
                        fling = Fling.Right
                        state.latestGesture = EditionsReaderGesture.RightSwipe
                    } else {
                        fling = Fling.None
                        state.latestGesture = EditionsReaderGesture.None
                    }
                }
            }

            LayoutTransition.State.Grid -> {
                cancelCurrentJob()
                fling = Fling.None
                if (abs(velocity.y) < 0.1f) {
                    return
                }

                // Only the vertical velocity is carried over, so the decay leaves x unchanged.
                // Vertical overshoot is not clamped here; moveToStablePosition bounces it back.
                val animatable = AnimationState(Offset.VectorConverter, state.layoutOffset, Offset(0f, -velocity.y))

                currentJob = scope.launch {
                    animatable.animateDecay(flingSpec) {
                        state.setOffset(value)
                    }
                }
            }

            LayoutTransition.State.Running -> Unit
        }
    }

    /**
     * Called when a gesture ends. position is the gesture's screen point and is only used for zoom
     * bounces.
     */
    fun moveToStablePosition(state: EditionsReaderPagesState, position: Offset? = null) {
        when (state.mode) {
            LayoutTransition.State.Running -> {
                finishGridTransition(state)
            }

            LayoutTransition.State.Grid -> {
                verticalBounceIfNeeded(state)
            }

            LayoutTransition.State.Pages -> {
                // A zoom level within range that fills or centres the viewport is left as it is,
                // so the reader can stay zoomed and panned.
                if (offsetIsWithingStableZoomedContent(state)) {
                    return
                } else {
                    if (needsToBounceFromZoom(state)) {
                        bounceBackToStablePositionFromZoomIfNeeded(state, position)
                    } else {
                        cancelCurrentJob()

                        val nextPosition = calculateNextPositionFromCurrentOffset(state)
                        val currentIndex = state.indexForPosition(state.currentPosition)
                        val nextIndex = state.indexForPosition(nextPosition)

                        // A recorded fling overrides the 20% drag threshold. For example, a right
                        // fling after a drag that has not reached the threshold (nextIndex ==
                        // currentIndex) still advances one page. A right fling made after dragging
                        // back towards the previous page (nextIndex < currentIndex) keeps the
                        // current page.
                        if (fling == Fling.Right) {
                            state.currentPosition = if (nextIndex > currentIndex) {
                                state.nextPosition()
                            } else if (nextIndex < currentIndex) {
                                state.currentPosition
                            } else {
                                state.nextPosition()
                            }
                            snapToCurrentIndexWithAnimation(state)
                            fling = Fling.None
                        } else if (fling == Fling.Left) {
                            state.currentPosition = if (nextIndex < currentIndex) {
                                state.previousPosition()
                            } else if (nextIndex > currentIndex) {
                                state.currentPosition
                            } else {
                                state.previousPosition()
                            }
                            snapToCurrentIndexWithAnimation(state)
                            fling = Fling.None
                        } else {
                            // Without a fling, only the drag distance checked in
                            // calculateNextPositionFromCurrentOffset decides the page.
                            state.currentPosition = nextPosition
                            snapToCurrentIndexWithAnimation(state)
                        }
                    }
                }
            }
        }
    }

    /**
     * Jumps the horizontal offset to the current position's snap point without animation and keeps
     * the vertical offset. The zoom is then reset unless the current spread is zoomed.
     */
    fun restoreCurrentItemPosition(state: EditionsReaderPagesState) {
        when (state.mode) {
            LayoutTransition.State.Grid -> return
            LayoutTransition.State.Pages -> {
                state.setOffset(Offset(state.snapPointForPosition(state.currentPosition), state.layoutOffset.y))
                resetZoomIfNeeded(state)
            }

            LayoutTransition.State.Running -> return
        }
    }

    /**
     * Uses the largest side of any attribute, zoomed or not, and allows zooming until that side
     * would reach 32,000. For example, a largest side of 2000 gives 16, a side above 32,000 gives
     * 1, and no attributes at all give 4.
     */
    fun maxZoomBeforeBounce(state: EditionsReaderPagesState): Float {
        val maxResource = state.layoutInfo.value.attributes.maxByOrNull { maxOf(it.rect.width, it.rect.height) }
        return maxResource?.let {
            val maxWidth = 32_000f
            (maxWidth / maxOf(it.rect.width, it.rect.height)).coerceAtLeast(1f)
        } ?: 4f
    }

    fun animateToGrid(state: EditionsReaderPagesState) {
        animateTransitionToGrid(state, 500)
    }

    fun animateToPages(state: EditionsReaderPagesState) {
        animateTransitionToPages(state, 500)
    }

    fun toggleZoomWithAnimation(
        position: Offset,
        state: EditionsReaderPagesState,
    ) {
        // Any attribute above zoom 1 counts. A layout zoomed below 1 therefore zooms in to the
        // default level rather than resetting.
        val isZoomedAtCurrentIndex = state.layoutInfo.value.attributes.find { it.zoom > 1f } != null
        if (isZoomedAtCurrentIndex) {
            resetZoomTo1WithAnimation(position, state)
        } else {
            zoomInToDefaultZoomLevelWithAnimation(position, state)
        }
    }

    // private API

    internal fun resetZoomIfNeeded(state: EditionsReaderPagesState) {
        if (!currentPositionIsZoomed(state)) {
            state.resetZoom()
        }
    }

    /**
     * True only for the first attribute zoomed within (1, maxZoom]. Its x offset must lie strictly
     * inside the span where the viewport stays on the rectangle. Vertically, a rectangle shorter
     * than the swiper must be exactly centred, and a taller one must cover the whole swiper height
     * (top between swiperHeight - height and 0).
     */
    private fun offsetIsWithingStableZoomedContent(state: EditionsReaderPagesState): Boolean {
        if (state.layoutInfo.value.attributes.isEmpty()) {
            return false
        } else {
            val swiperWidthInt = state.layoutInfo.value.swiperSize.width
            val swiperHeightInt = state.layoutInfo.value.swiperSize.height
            val offsetX = state.layoutOffset.x

            val zoomAttribute = state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f && it.zoom <= maxZoom(state) } ?: return false
            val offsetIsWithinX = zoomAttribute.rect.left < offsetX && zoomAttribute.rect.right - swiperWidthInt > offsetX

            val headerHeight = zoomAttribute.rect.height
            val offsetIsWithingY = if (headerHeight < swiperHeightInt) {
                zoomAttribute.rect.top == (swiperHeightInt - headerHeight) / 2 // Centered
            } else {
                zoomAttribute.rect.top <= 0 && zoomAttribute.rect.top >= swiperHeightInt - headerHeight
            }
            return offsetIsWithinX && offsetIsWithingY
        }
    }

    private fun zoomIsBelowMinZoom(state: EditionsReaderPagesState): Boolean {
        return state.layoutInfo.value.attributes.any { it.zoom < 1f }
    }

    private fun zoomIsAboveMaxZoom(state: EditionsReaderPagesState): Boolean {
        return state.layoutInfo.value.attributes.any { it.zoom > maxZoom(state) }
    }

    private fun currentPositionIsZoomed(state: EditionsReaderPagesState): Boolean {
        // The attribute is looked up by spread index, not by position index; an index out of range
        // reads as unzoomed.
        val attributes = state.layoutInfo.value.attributes.getOrNull(state.spreadIndexForPosition(state.currentPosition))
        return (attributes?.zoom ?: 1f) != 1f
    }

    /**
     * True when any attribute is outside [1, maxZoom]. Otherwise it is true when the first
     * in-range zoomed attribute is vertically misplaced: a short rectangle must have its top at
     * the floor of the centred value, and a tall one must cover the swiper. With no zoomed
     * attribute it is false.
     */
    private fun needsToBounceFromZoom(state: EditionsReaderPagesState): Boolean {
        if (zoomIsBelowMinZoom(state) || zoomIsAboveMaxZoom(state)) {
            return true
        } else {
            val zoomAttribute = state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f && it.zoom <= maxZoom(state) } ?: return false
            val headerHeight = zoomAttribute.rect.height
            val swiperHeightInt = state.layoutInfo.value.swiperSize.height

            return if (headerHeight < swiperHeightInt) {
                zoomAttribute.rect.top != kotlin.math.floor(((swiperHeightInt - headerHeight) / 2).toDouble()).toFloat() // Centered
            } else {
                zoomAttribute.rect.top > 0 || zoomAttribute.rect.top < swiperHeightInt - headerHeight
            } || zoomIsBelowMinZoom(state) || zoomIsAboveMaxZoom(state)
        }
    }

    /**
     * distance is positive when the offset lies left of the current snap point. For example, with
     * a swiper width of 1000 the threshold is 200: an offset 250 past the snap point gives a
     * distance of -250 and the next position, while a distance of 150 keeps the current one.
     */
    private fun calculateNextPositionFromCurrentOffset(state: EditionsReaderPagesState): Position {
        val currentOffset = state.layoutOffset.x
        val currentPositionOffset = state.snapPointForPosition(state.currentPosition)
        val distance = currentPositionOffset - currentOffset
        val threshold = state.layoutInfo.value.swiperSize.width * 0.2f

        return if (abs(distance) < threshold) {
            state.currentPosition
        } else if (distance > 0) {
            state.previousPosition()
        } else {
            state.nextPosition()
        }
    }

    /**
     * The animation uses the default spring of animateTo, and each frame rereads the vertical
     * offset so that only x is driven.
     */
    private fun snapToCurrentIndexWithAnimation(state: EditionsReaderPagesState) {
        // The position the pages settle on is the page read now (its navigation event and the
        // stored reading progress), as a tap in the grid or the contents publishes its own.
        state.publishCurrentPosition()
        val snapTo = state.snapPointForPosition(state.currentPosition)
        cancelCurrentJob()

        val animationState = AnimationState(Float.VectorConverter, state.layoutOffset.x)

        currentJob = scope.launchWithOuterScope {
            animationState.animateTo(targetValue = snapTo) {
                state.setOffset(Offset(value, state.layoutOffset.y))
            }
        }
    }

    /**
     * position is passed in screen coordinates; the layout's own layoutInfoWithZoomStable works
     * out the zoomed layout around it.
     */
    private fun zoomInToDefaultZoomLevelWithAnimation(position: Offset, state: EditionsReaderPagesState) {
        val zoomLevel = defaultZoom(state)
        val currentLayoutInfo = state.layoutInfo.value
        val newLayoutInfo = currentLayoutInfo.layoutInfoWithZoomStable(pan = position, zoom = zoomLevel)

        animateZoom(currentLayoutInfo, newLayoutInfo, state)
    }

    private fun resetZoomTo1WithAnimation(position: Offset, state: EditionsReaderPagesState) {
        // Converts to layout coordinates because both resetZoom and positionAt work in layout
        // space. A null from resetZoom cancels the toggle without changing anything.
        val layoutPosition = position.screenToLayoutCoordinates(state)
        val newLayoutInfo = state.layoutInfo.value.resetZoom(zoomPoint = layoutPosition) ?: return
        val newPosition = state.positionAt(offset = layoutPosition)

        // currentPosition moves to the page under the tap before the animation starts, so later
        // snapping and page lookups already use that page.
        state.currentPosition = newPosition

        animateZoom(state.layoutInfo.value, newLayoutInfo, state)
    }

    /**
     * Acts on the first attribute whose zoom is not 1. Below 1 it bounces back to 1. Above
     * maxZoom, with a gesture point, it bounces to maxZoom. An in-range zoom with a point is
     * re-laid out at the same zoom to fix its placement. Without a point, zooms above 1 are left
     * as they are.
     */
    private fun bounceBackToStablePositionFromZoomIfNeeded(state: EditionsReaderPagesState, position: Offset?) {
        val zoomedAttribute = state.layoutInfo.value.attributes.firstOrNull { it.zoom != 1f } ?: return
        val zoom = zoomedAttribute.zoom

        if (zoom < 1f) {
            bounceZoomTo1(position, state)
        } else {
            if (zoom > maxZoom(state) && position != null) {
                val newZoom = maxZoom(state)
                bounceZoomToZoom(position, state, newZoom)
            } else {
                if (position != null) {
                    bounceZoomToZoom(position, state, zoom)
                }
            }
        }
    }

    private fun bounceZoomTo1(position: Offset?, state: EditionsReaderPagesState) {
        val layoutCenterForCurrentPosition = state.centerPointForPosition(state.currentPosition)
        val positionInLayoutCoordinates = if (position != null) {
            position.screenToLayoutCoordinates(state)
        } else {
            layoutCenterForCurrentPosition
        }
        // If resetting around the gesture point yields nothing, it retries around the current
        // position's centre and returns when both fail.
        val newLayoutInfo = state.layoutInfo.value.resetZoom(zoomPoint = positionInLayoutCoordinates) ?: state.layoutInfo.value.resetZoom(
            zoomPoint = layoutCenterForCurrentPosition,
        ) ?: return

        // The page is still taken at the gesture point (or the centre), not at the fallback point
        // used for the reset.
        val index = state.positionAt(positionInLayoutCoordinates)
        state.currentPosition = index

        animateZoom(state.layoutInfo.value, newLayoutInfo, state)
    }

    private fun bounceZoomToZoom(position: Offset, state: EditionsReaderPagesState, newZoom: Float) {
        val newLayoutInfo = state.layoutInfo.value.layoutInfoWithZoomStable(pan = position, zoom = newZoom)

        animateZoom(state.layoutInfo.value, newLayoutInfo, state)
    }

    /**
     * Unlike maxZoomBeforeBounce, only unzoomed attributes count. When every attribute is zoomed,
     * as with a single zoomed spread, the limit falls back to 4.
     */
    private fun maxZoom(state: EditionsReaderPagesState): Float {
        val maxResource = state.layoutInfo.value.attributes
            .filter { it.zoom == 1f }
            .maxByOrNull { maxOf(it.rect.width, it.rect.height) }
        return maxResource?.let {
            (32_000f / maxOf(it.rect.width, it.rect.height)).coerceAtLeast(1f)
        } ?: 4f
    }

    // Completes a grid transition that was left unfinished, towards the nearer end
    private fun finishGridTransition(state: EditionsReaderPagesState) {
        val transition = state.layoutInfo.value.transition
        val progress = transition.progress
        // Progress at or below 0.75 finishes into the grid and anything above finishes into pages,
        // in both cases only when the transition's source layout was in Pages. Otherwise nothing
        // is animated.
        if (progress <= 0.75 && transition.sourceInfo?.transition?.state == LayoutTransition.State.Pages) {
            animateTransitionToGrid(state)
            return
        }
        if (progress > 0.75 && transition.sourceInfo?.transition?.state == LayoutTransition.State.Pages) {
            animateTransitionToPages(state)
        }
    }

    /**
     * Interpolates from the snapshot taken at call time to the target over a default spring,
     * replacing state.layoutInfo on each frame.
     */
    private fun animateZoom(oldLayoutInfo: LayoutInfo, newLayoutInfo: LayoutInfo, state: EditionsReaderPagesState) {
        cancelCurrentJob()
        val animationState = AnimationState(Float.VectorConverter, 0f)

        currentJob = scope.launch {
            animationState.animateTo(targetValue = 1f) {
                state.layoutInfo.value = oldLayoutInfo.interpolate(newLayoutInfo, value)
            }
        }
    }

    /**
     * Returns the larger of the layout's maxZoomFactor and the zoom at which one page is shown at
     * its physical size, scaled by the user's zoom factor. It returns 4 when no attribute is
     * unzoomed.
     */
    private fun defaultZoom(state: EditionsReaderPagesState): Float {
        val factor = ZoomFactor.zoomFactor(context)

        val dpi = context.resources.displayMetrics.densityDpi.toFloat()

        val attributes = state.layoutInfo.value.attributes.firstOrNull { it.zoom == 1f } ?: return 4f
        // For a spread of several items, the item width is taken as half the rectangle's width.
        val itemSize = if (attributes.numItems == 1) {
            Size(attributes.rect.width, attributes.rect.height)
        } else {
            Size(attributes.rect.width / 2, attributes.rect.height)
        }

        fun scale(size: IntSize, scale: Float): IntSize {
            return IntSize((size.width * scale).toInt(), (size.height * scale).toInt())
        }

        val pageSize = state.layoutInfo.value.pageSize
        val originalPageWidth = state.layoutInfo.value.originalPageSize.width.toFloat()
        val pageWidth = pageSize.width.toFloat()
        // A zoom factor of zero or below counts as 1.
        val zoomFactor = if (factor > 0f) factor else 1f
        // Page size relative to the original at 72 dpi, adjusted to the display density
        val pageScale = originalPageWidth / 72f / (pageWidth / dpi) * zoomFactor

        // Worked example: an original width of 720 (10 inches) and a page width of 1000 px at 400
        // dpi (2.5 inches) give a pageScale of 4. The scaled width is then 4000, and with an item
        // width of 800 the zoom is 5, unless maxZoomFactor is larger.
        return max(
            state.layoutInfo.value.maxZoomFactor.toDouble(),
            (scale(pageSize, pageScale).width / itemSize.width).toDouble(),
        ).toFloat()
    }

    /**
     * The time left is proportional to the remaining progress. For example, progress 0.8 with the
     * 500 passed by animateToPages gives 100 ms. The default of 2000 is used when
     * finishGridTransition calls it.
     */
    private fun animateTransitionToPages(state: EditionsReaderPagesState, duration: Int = 2000) {
        cancelCurrentJob()

        val animatable = state.layoutInfo.value.transition.progress
        val oldLayoutInfo = state.layoutInfo.value
        // Attributes are reordered by sortZIndex for the current position before interpolating,
        // and the animation runs from this reordered snapshot.
        val interpolatedAberrations = oldLayoutInfo.copy(attributes = oldLayoutInfo.sortZIndex(state.currentPosition, oldLayoutInfo.attributes))
        val index = state.layoutInfo.value.stableLayoutInfo(state.currentPosition)

        val target = AnimationState(Float.VectorConverter, 0f)

        currentGridTransitionJob = scope.launch {
            target.animateTo(
                targetValue = 1f,
                animationSpec = tween(((1 - animatable) * duration).toInt()),
            ) {
                // The interpolation starts at value 0 from the snapshot, not from the transition's
                // earlier progress; only the duration accounts for that progress.
                state.layoutInfo.value = interpolatedAberrations.interpolate(index, value)
            }
        }
    }

    private fun animateTransitionToGrid(state: EditionsReaderPagesState, duration: Int = 1000) {
        cancelCurrentJob()

        val source = state.layoutInfo.value.transition.progress
        val oldLayoutInfo: LayoutInfo = state.layoutInfo.value
        val index = state.layoutInfo.value.layoutInfoGrid(state.currentPosition)

        val target = AnimationState(Float.VectorConverter, 0f)
        // The duration grows with the fourth power of progress, from 250 ms at 0 to the full
        // duration at 1. For example, with 500 and progress 0.5 it is 250 * 0.0625 + 250 = 265 ms.
        val transitionDuration = ((duration - 250) * source.pow(4) + 250).toInt()

        currentGridTransitionJob = scope.launch {
            target.animateTo(
                targetValue = 1f,
                animationSpec = tween(transitionDuration),
            ) {
                // Each frame rebuilds the layout from the snapshot taken before launch towards the
                // grid layout built for the current position.
                state.layoutInfo.value = oldLayoutInfo.interpolate(index, value)
            }
        }
    }
}
