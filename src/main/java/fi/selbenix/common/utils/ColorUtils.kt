package fi.selbenix.common.utils

import android.graphics.Color

object ColorUtils {
    /** How bright a colour looks, from 0 (black) to 1 (white), with the usual luma weights. */
    @JvmStatic
    fun perceivedBrightness(color: Int): Double =
        (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0
}
