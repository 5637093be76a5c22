/*
 * Formats a duration in seconds as text, using localized unit separators when a Context is given
 * and the formatter's defaults otherwise.
 */
package fi.selbenix.booklibraryui.extensions

import android.content.Context
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.DurationFormatter

fun DurationFormatter.formatDuration(context: Context?, duration: Int?): String {
    // Null and zero both give an empty string.
    return if (duration != null && duration != 0) {
        context?.run {
            // Seconds are shown only under one hour: 3599 keeps them and 3600 drops them.
            formatSeconds(
                duration,
                getString(R.string.booklibraryui_hours_separator),
                getString(R.string.booklibraryui_minutes_separator),
                secondsSuffix = getString(R.string.booklibraryui_seconds_suffix),
                includeSeconds = duration < 3600
            )
        } ?: run { formatSeconds(duration) }
    } else {
        ""
    }
}
