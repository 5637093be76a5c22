/*
 * Calendar comparisons in the default time zone; isToday and isSameYear compare against the
 * current time.
 */
package fi.selbenix.maggio.library.n3k.functions

import java.util.Calendar
import java.util.Date

/**
 * Same calendar day in the default time zone.
 */
fun areSameDay(first: Date, second: Date): Boolean {
    val a = Calendar.getInstance().apply { time = first }
    val b = Calendar.getInstance().apply { time = second }
    // Both the year and the day of year must match, since day 45 comes again every year.
    return a[Calendar.YEAR] == b[Calendar.YEAR] && a[Calendar.DAY_OF_YEAR] == b[Calendar.DAY_OF_YEAR]
}

fun isSameYear(date: Date): Boolean =
    Calendar.getInstance()[Calendar.YEAR] == Calendar.getInstance().apply { time = date }[Calendar.YEAR]

fun isToday(date: Date): Boolean = areSameDay(date, Date())
