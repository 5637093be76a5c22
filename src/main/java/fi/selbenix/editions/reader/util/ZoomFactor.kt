package fi.selbenix.editions.reader.util

import android.content.Context

/**
 * How much larger than it fits on the screen a page is rendered, so that zooming in stays sharp.
 */
object ZoomFactor {
    private const val MAXIMUM_ZOOM_FACTOR = 2.0f

    @JvmStatic
    fun zoomFactor(context: Context): Float {
        // Dense screens already render pages at many pixels per point.
        val density = context.resources.displayMetrics.density
        return if (density >= 3f) 1.5f else MAXIMUM_ZOOM_FACTOR
    }
}
