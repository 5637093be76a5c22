/*
 * Reads the full display size, system bars included, once. The shorter side becomes the portrait
 * width and landscape height, the longer side the other two. A 1080 x 2400 reading gives 1080 x
 * 2400 portrait and 2400 x 1080 landscape whatever the current rotation.
 */
package fi.selbenix.editions.reader.util

import android.content.Context
import android.util.DisplayMetrics
import android.view.Display
import kotlin.math.max
import kotlin.math.min

/**
 * The screen size in pixels for both orientations.
 */
class DisplayResolution(display: Display, context: Context) {
    val portraitScreenWidth: Int
    val portraitScreenHeight: Int
    val landscapeScreenWidth: Int
    val landscapeScreenHeight: Int
    val density: Float = context.resources.displayMetrics.density

    init {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        display.getRealMetrics(metrics)
        val shorter = min(metrics.widthPixels, metrics.heightPixels)
        val longer = max(metrics.widthPixels, metrics.heightPixels)
        portraitScreenWidth = shorter
        portraitScreenHeight = longer
        landscapeScreenWidth = longer
        landscapeScreenHeight = shorter
    }
}
