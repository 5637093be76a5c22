/*
 * Blends two layout snapshots into an intermediate one for animation. interpolateLayoutInfo pairs
 * item attributes by list position and hands each rect, padding, snapping list and the scroll
 * offset to the matching helper. Each helper applies the same (start, end, fraction) easing
 * function to every coordinate. LayoutInfo.interpolate is the short entry point and marks the
 * transition as running while the fraction is below 1.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.pow

/**
 * The fraction is not clamped, so values outside 0..1 extrapolate past the endpoints. Example:
 * start 10, end 20, fraction 0.25 gives 12.5.
 */
fun linealInterpolation(start: Float, end: Float, fraction: Float): Float {
    return start + (end - start) * fraction
}

// Cubic ease-out: the progress is 1 - (1 - fraction)^3
fun cubicEaseOutInterpolation(start: Float, end: Float, fraction: Float): Float {
    // The power is computed in Double and then narrowed to Float. Example: fraction 0.5 gives 1 -
    // 0.125 = 0.875, so blending 0 to 100 yields 87.5.
    val easeOutProgress = 1f - (1.0 - fraction).pow(3.0).toFloat()
    // This weighted sum equals start + (end - start) * progress.
    return easeOutProgress * end + (1f - easeOutProgress) * start
}

/**
 * The given function is passed explicitly to every helper, including interpolateRect. As a result,
 * rects follow the caller's easing rather than interpolateRect's cubic default.
 */
internal fun interpolateLayoutInfo(
    initialLayoutInfo: LayoutInfo,
    finalLayoutInfo: LayoutInfo,
    fraction: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation,
    interpolateTransition: Boolean = false,
): LayoutInfo {
    // Items are matched by index, not by id, so finalLayoutInfo must hold at least as many
    // attributes as the initial layout. Any extra final entries are dropped. The ids and
    // skipFromGridLayout values come from the initial item.
    val interpolatedAttributes = initialLayoutInfo.attributes.mapIndexed { index, initialAttributes ->
        val finalAttributes = finalLayoutInfo.attributes[index]
        ItemLayoutAttributes(
            index = index,
            rect = interpolateRect(
                initialRect = initialAttributes.rect,
                finalRect = finalAttributes.rect,
                fraction = fraction,
                interpolationFunction = interpolationFunction,
            ),
            padding = interpolatePadding(
                initialPadding = initialAttributes.padding,
                finalPadding = finalAttributes.padding,
                fraction = fraction,
                interpolationFunction = interpolationFunction,
            ),
            snappingPoints = interpolateSnappingPoints(
                initialSnappingPoints = initialAttributes.snappingPoints,
                finalSnappingPoints = finalAttributes.snappingPoints,
                fraction = fraction,
                interpolationFunction = interpolationFunction,
            ),
            ids = initialAttributes.ids,
            zoom = interpolationFunction(initialAttributes.zoom, finalAttributes.zoom, fraction),
            zIndex = interpolationFunction(initialAttributes.zIndex, finalAttributes.zIndex, fraction),
            skipFromGridLayout = initialAttributes.skipFromGridLayout,
        )
    }

    val interpolatedTransition =
        if (interpolateTransition) {
            // Only progress is eased. The remaining transition fields, such as sourceInfo, come
            // from the final layout.
            val progress = interpolationFunction(initialLayoutInfo.transition.progress, finalLayoutInfo.transition.progress, fraction)

            finalLayoutInfo.transition.copy(
                progress = progress,
                state = LayoutTransition.State.Running,
            )
        } else {
            // At fraction 1 through interpolate, the final transition is used unchanged.
            finalLayoutInfo.transition
        }

    // Every LayoutInfo field not listed here is taken from the final layout.
    return finalLayoutInfo.copy(
        offset = interpolateOffset(
            initialOffset = initialLayoutInfo.offsetState.value,
            finalOffset = finalLayoutInfo.offsetState.value,
            fraction = fraction,
            interpolationFunction = interpolationFunction,
        ),
        attributes = interpolatedAttributes,
        transition = interpolatedTransition,
    )
}

fun interpolateOffset(
    initialOffset: Offset,
    finalOffset: Offset,
    fraction: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation,
): Offset {
    return Offset(
        x = interpolationFunction(initialOffset.x, finalOffset.x, fraction),
        y = interpolationFunction(initialOffset.y, finalOffset.y, fraction),
    )
}

fun interpolatePadding(
    initialPadding: Padding,
    finalPadding: Padding,
    fraction: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation,
): Padding {
    return Padding(
        left = interpolationFunction(initialPadding.left, finalPadding.left, fraction),
        top = interpolationFunction(initialPadding.top, finalPadding.top, fraction),
        right = interpolationFunction(initialPadding.right, finalPadding.right, fraction),
        bottom = interpolationFunction(initialPadding.bottom, finalPadding.bottom, fraction),
    )
}

/**
 * Unlike the other helpers, this one defaults to cubic ease-out when called directly.
 */
fun interpolateRect(
    initialRect: Rect,
    finalRect: Rect,
    fraction: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::cubicEaseOutInterpolation,
): Rect {
    return Rect(
        left = interpolationFunction(initialRect.left, finalRect.left, fraction),
        top = interpolationFunction(initialRect.top, finalRect.top, fraction),
        right = interpolationFunction(initialRect.right, finalRect.right, fraction),
        bottom = interpolationFunction(initialRect.bottom, finalRect.bottom, fraction),
    )
}

fun interpolateSnappingPoints(
    initialSnappingPoints: List<Float>,
    finalSnappingPoints: List<Float>,
    fraction: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation,
): List<Float> {
    // Lists are blended pointwise only when both are non-empty and the same length. For example,
    // [0, 100] and [0, 200] at fraction 0.5 linear give [0, 150].
    return when {
        // An empty start jumps straight to the final list at any fraction.
        initialSnappingPoints.isEmpty() -> finalSnappingPoints
        finalSnappingPoints.isEmpty() -> initialSnappingPoints
        // When the sizes differ, the initial list is kept for the whole animation.
        initialSnappingPoints.size != finalSnappingPoints.size -> initialSnappingPoints
        else -> initialSnappingPoints.mapIndexed { index, initialSnapping ->
            interpolationFunction(initialSnapping, finalSnappingPoints[index], fraction)
        }
    }
}

/**
 * The layout a fraction of the way to the target; while under way (fraction below 1) the
 * transition counts as running.
 */
internal fun LayoutInfo.interpolate(target: LayoutInfo, fraction: Float): LayoutInfo =
    interpolateLayoutInfo(this, target, fraction, interpolateTransition = fraction < 1f)
