package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import fi.selbenix.editions.reader.editions.compose.TouchConnection.Type
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * State declared out here lives across gestures, so tap counting can span two separate touches;
 * the per-gesture values are set inside awaitEachGesture.
 */
internal suspend fun PointerInputScope.detectZoomGesturesAndFling(
    touchConnection: TouchConnection,
    config: DetectZoomGesturesAndFlingConfig = DetectZoomGesturesAndFlingConfig(),
    onZoom: (centroid: Offset, translation: Offset, zoom: Float, rotation: Float) -> Unit,
    onFling: (velocity: Velocity) -> Unit,
    onPan: (translation: Offset, centroid: Offset) -> Unit,
    onTap: (position: Offset) -> Unit,
    onDoubleTap: (position: Offset) -> Unit,
    onTouched: () -> Unit,
    onInteractionFinished: (finishedType: InteractionType) -> Unit,
) = coroutineScope {
    /** Set once a zoom is detected; until the gesture ends no pan is reported. */
    var isZooming = false

    /** If true the next fling is disallowed. [onFling] won't be invoked. */
    var skipFling = false

    /** Job that delivers a pending single tap, if one is running. */
    var tapJob: Job? = null

    /** Incremental tap count. If this is [CONSECUTIVE_TAPS_COUNT] then double tap is detected. */
    var tapCount = 0

    /** Uptime of the last tap's down event, used for counting consecutive taps. */
    var lastTapTime = 0L

    /** Last tap offset. Used only for issuing the callback of a single or double tap. */
    var tapPosition = Offset.Zero

    awaitEachGesture {
        // A timeout of 0 means a second tap only counts if its down has the same uptime as the
        // previous one, and a single tap is delivered without waiting.
        val doubleTapTimeout = if (config.disableDoubleTap()) 0L else DOUBLE_TAP_TIMEOUT_MILLIS
        val touchSlop = viewConfiguration.touchSlop
        var rotation = 0f
        var zoom = 1f
        var pan = Offset.Zero
        var pastTouchSlop = false
        var lockedToPanZoom = false
        val velocityTracker = VelocityTracker()

        // Unconsumed is not required, so a gesture is still tracked when a parent has already
        // consumed the down.
        val down = awaitFirstDown(requireUnconsumed = false)
        onTouched()

        /** Interaction detected during the current gesture, if any. */
        var interaction: InteractionType? = null

        var event = awaitPointerEvent()

        // Type of handling for consuming the events.
        var handling = when (touchConnection.type) {
            Type.NONE -> Handling.NONE
            Type.VERTICAL_HANDLED -> Handling.SCROLL
            Type.UNHANDLED, Type.PENDING -> Handling.ZOOM
        }

        var isScrolling = false
        while (true) {
            if (handling == Handling.NONE) {
                handling = if (event.changes.any { it.isConsumed }) {
                    Handling.SCROLL
                } else {
                    Handling.ZOOM
                }
            }

            isScrolling = handling == Handling.SCROLL
            if (isScrolling) {
                // Gesture is handled by parent so do nothing
                break
            }

            val zoomChange = event.calculateZoom()
            val rotationChange = event.calculateRotation()
            val panChange = event.calculatePan()

            // While the connection is PENDING no motion is accumulated, so nothing crosses the
            // slop and nothing is reported.
            if (!pastTouchSlop && touchConnection.type != Type.PENDING) {
                zoom *= zoomChange
                rotation += rotationChange
                pan += panChange

                val centroidSize = event.calculateCentroidSize(useCurrent = false)
                // Scale change becomes pixels at the centroid. For example, zoom 1.1 with centroid
                // size 200 gives 20px, which is compared against the touch slop.
                val zoomMotion = abs(1 - zoom) * centroidSize
                // Degrees become arc length at the centroid radius. For example, 9° at size 200
                // gives about 31.4px.
                val rotationMotion = abs(rotation * Math.PI.toFloat() * centroidSize / 180f)
                val panMotion = pan.getDistance()

                if (zoomMotion > touchSlop ||
                    rotationMotion > touchSlop ||
                    panMotion > touchSlop
                ) {
                    // If rotation is too much, zoom and pan may have been accidental, so only keep
                    // rotation
                    lockedToPanZoom = config.panZoomLock && rotationMotion < touchSlop
                    pastTouchSlop = true
                }
            }

            if (pastTouchSlop) {
                val centroid = event.calculateCentroid(useCurrent = false)

                val rotationMotion = if (lockedToPanZoom) 0f else rotationChange

                // A pure pan counts as Pan only before any zoom in this gesture. After that,
                // panning goes through onZoom until the gesture ends.
                if (!isZooming &&
                    rotationMotion == 0f &&
                    zoomChange == 1f &&
                    panChange != Offset.Zero
                ) {
                    interaction = InteractionType.Pan(centroid)
                    onPan(panChange, centroid)
                    tapJob?.cancel()
                    tapCount = 0
                } else if (rotationMotion != 0f || zoomChange != 1f || panChange != Offset.Zero) {
                    interaction = InteractionType.Zoom(centroid)
                    onZoom(centroid, panChange, zoomChange, rotationMotion)
                    isZooming = true
                    skipFling = true
                    tapJob?.cancel()
                    tapCount = 0
                }

                // Moved pointers are consumed so the parent does not also act on them, and any
                // movement cancels a pending tap.
                event.changes.forEach { pointerInputChange ->
                    if (pointerInputChange.positionChange() != Offset.Zero) {
                        pointerInputChange.consume()
                        velocityTracker.addPosition(
                            pointerInputChange.uptimeMillis,
                            pointerInputChange.position,
                        )
                        tapJob?.cancel()
                        tapCount = 0
                    }
                }
            }

            // The loop ends only when every pointer has been lifted.
            if (!event.changes.any { it.pressed }) {
                break
            }

            event = awaitPointerEvent()
            // The connection type is read again for every event because it can change mid-gesture.
            handling = when (touchConnection.type) {
                Type.NONE -> Handling.NONE
                Type.VERTICAL_HANDLED -> Handling.SCROLL
                Type.UNHANDLED, Type.PENDING -> Handling.ZOOM
            }
        }

        /* Check for fling */
        val velocity = velocityTracker.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE))
        // Any zoom in this gesture suppresses the fling. The velocity is uncapped.
        if (!skipFling && (velocity.x != 0f || velocity.y != 0f)) {
            interaction = InteractionType.Fling
            onFling(velocityTracker.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE)))
            tapJob?.cancel()
        }

        /* Check for tap */
        if (interaction == null && !isScrolling) {
            // A tap needs a gesture with no pan, zoom or fling that the parent did not take as a
            // scroll.
            down.run {
                val downUptimeMillis = uptimeMillis
                tapPosition = position

                // With the default timeout, a down at uptime 1200 after a tap whose down was at
                // 1000 gives 200 ≤ 250, so tapCount becomes 2 and a double tap fires.
                if (downUptimeMillis - lastTapTime <= doubleTapTimeout) {
                    tapCount++
                } else {
                    tapCount = 1
                }

                lastTapTime = downUptimeMillis

                if (tapCount == CONSECUTIVE_TAPS_COUNT) {
                    skipFling = true
                    tapJob?.cancel()
                    interaction = InteractionType.DoubleTap
                    onDoubleTap(tapPosition)
                    // The count is reset so a third quick tap starts a new sequence instead of
                    // firing a second double tap.
                    tapCount = 0
                } else {
                    interaction = InteractionType.Tap
                    // The single tap is delivered only if no second tap arrives in time.
                    tapJob = launch {
                        delay(doubleTapTimeout)
                        onTap(position)
                    }
                }
            }
        }

        // Tap is reported here at once, even though onTap itself runs only after the timeout.
        interaction?.run(onInteractionFinished)
        // These flags reset per gesture, while tapCount and lastTapTime carry over to the next
        // one.
        skipFling = false
        isZooming = false
    }
}

/** How the pointer events of a gesture are handled. */
private enum class Handling {
    /** Marks that gestures should be processed locally, such as Zoom/Pan. */
    ZOOM,

    /** Marks that the gesture is handled by the parent, such as a scroll. */
    SCROLL,

    /** Decided by whether the event has already been consumed. */
    NONE,
}

/** Number of consecutive tap's required for a double tap. */
private const val CONSECUTIVE_TAPS_COUNT: Int = 2

/** Time within which a second tap counts as a double tap. */
private const val DOUBLE_TAP_TIMEOUT_MILLIS: Long = 250L
