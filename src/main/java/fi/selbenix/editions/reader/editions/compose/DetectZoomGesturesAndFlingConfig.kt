package fi.selbenix.editions.reader.editions.compose

/**
 * Configuration for the zoom and fling gesture detection.
 *
 * @param disableDoubleTap A lambda that returns whether the double-tap gesture is disabled.
 * @param panZoomLock Whether pan and zoom are locked.
 */
data class DetectZoomGesturesAndFlingConfig(
	val disableDoubleTap: () -> Boolean = { false },
	val panZoomLock: Boolean = false
)
