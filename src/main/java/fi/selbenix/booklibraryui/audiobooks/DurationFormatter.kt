/*
 * Turns a count of seconds into a clock-style string. Separators, padding and a seconds suffix can
 * be changed, and the hours field is left out below one hour.
 */
package fi.selbenix.booklibraryui.audiobooks

public object DurationFormatter {
    public fun formatSeconds(
        totalSeconds: Int,
        hourSeparator: String = ":",
        minuteSeparator: String = ":",
        padMinutes: Boolean = true,
        secondsSuffix: String = "",
        includeSeconds: Boolean = true,
        padSeconds: Boolean = true,
    ): String {
        val allMinutes = totalSeconds / 60
        val hours = allMinutes / 60
        val minutes = allMinutes - 60 * hours
        val seconds = totalSeconds - (60 * minutes) - (3600 * hours)

        val secondsString = if (includeSeconds) {
            if (seconds < 10 && padSeconds) {
                "0$seconds$secondsSuffix"
            } else {
                "$seconds$secondsSuffix"
            }
        } else {
            ""
        }

        // For example, 3725 gives 62 total minutes, so 1 hour, 2 minutes and 5 seconds, and the
        // defaults produce "1:02:05". 125 gives "2:05", because minutes are padded only when hours
        // are shown.
        return when (hours) {
            0 -> "$minutes$minuteSeparator$secondsString"
            else -> {
                val minutesString = if (minutes < 10 && padMinutes) "0$minutes" else "$minutes"
                "$hours$hourSeparator$minutesString$minuteSeparator$secondsString"
            }
        }
    }
}
