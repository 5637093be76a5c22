/*
 * Formats article dates with one of three locale-specific patterns, loaded from string resources
 * when the formatter is constructed. getFormattedDate chooses the pattern by comparing the date
 * with the current time in the default calendar. A date at exactly midnight counts as having no
 * time, so it never gets the today pattern. A timed date from today uses the 12h or 24h today
 * pattern, other dates from the current year use the this-year pattern, and dates from any other
 * year use the date-only pattern.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

internal class DateFormatter(
    use24HourFormat: Boolean,
    private val localeContext: LocaleContext
) {
    private val todayDateFormat: DateFormat
    private val thisYearDateFormat: DateFormat
    private val dateOnlyFormat: DateFormat

    init {
        val todayPattern = if (use24HourFormat) {
            localeContext.getString(R.string.ui_date_format_today_24h)
        } else {
            localeContext.getString(R.string.ui_date_format_today_12h)
        }
        val thisYearPattern = localeContext.getString(R.string.ui_date_format_this_year)
        val dateOnlyPattern = localeContext.getString(R.string.ui_date_format_date_only)

        val locale = localeContext.locale

        todayDateFormat = SimpleDateFormat(todayPattern, locale)
        thisYearDateFormat = SimpleDateFormat(thisYearPattern, locale)
        dateOnlyFormat = SimpleDateFormat(dateOnlyPattern, locale)
    }

    /**
     * E.g. today at 00:00:00 uses thisYearDateFormat, today at 14:30 uses todayDateFormat, and a
     * timed date in another year uses dateOnlyFormat.
     */
    private fun dateFormat(date: Date): DateFormat {
        return if (isDateOnly(date)) {
            if (isThisYear(date)) {
                thisYearDateFormat
            } else {
                dateOnlyFormat
            }
        } else if (isToday(date)) {
            todayDateFormat
        } else if (isThisYear(date)) {
            thisYearDateFormat
        } else {
            dateOnlyFormat
        }
    }

    /**
     * Milliseconds are ignored, so 00:00:00.500 still counts as date only.
     */
    private fun isDateOnly(date: Date): Boolean {
        val calendar = Calendar.getInstance()
        calendar.time = date
        val hours = calendar.get(Calendar.HOUR_OF_DAY)
        val minutes = calendar.get(Calendar.MINUTE)
        val seconds = calendar.get(Calendar.SECOND)
        return hours == 0 && minutes == 0 && seconds == 0
    }

    private fun isThisYear(date: Date): Boolean {
        val today = Calendar.getInstance()
        val articleDate = Calendar.getInstance()
        articleDate.time = date
        return today[Calendar.YEAR] == articleDate[Calendar.YEAR]
    }

    /**
     * Compares the day, month and year fields in the default time zone.
     */
    private fun isToday(date: Date): Boolean {
        val today = Calendar.getInstance()
        val articleDate = Calendar.getInstance()
        articleDate.time = date
        return today[Calendar.DAY_OF_MONTH] == articleDate[Calendar.DAY_OF_MONTH] &&
                today[Calendar.MONTH] == articleDate[Calendar.MONTH] &&
                today[Calendar.YEAR] == articleDate[Calendar.YEAR]
    }

    /**
     * A null date gives null rather than an empty string.
     */
    fun getFormattedDate(date: Date?): String? {
        return if (date == null) {
            null
        } else dateFormat(date).format(date)
    }
}
