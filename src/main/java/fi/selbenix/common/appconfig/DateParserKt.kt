/*
 * Tries each date format in turn and returns the first successful parse, or null when none match
 * or the list is empty; a match by any format other than the first is logged as a fallback.
 */
@file:JvmName("DateParserKt")

package fi.selbenix.common.appconfig

import fi.selbenix.common.Log
import java.text.DateFormat
import java.util.Date

fun parseDate(formats: List<DateFormat>, dateString: String): Date? {
    formats.forEachIndexed { index, format ->
        val date = runCatching { format.parse(dateString) }.getOrNull()
        if (date != null) {
            if (index > 0) {
                // Value was parsed, but not with the first format.
                Log.warn { "Fallback formatter used! Formatter index: $index" }
            }
            return date
        }
    }
    return null
}
