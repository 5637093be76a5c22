package fi.selbenix.maggio.library.util

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * The first moment of the month (1-12) and the first moment of the next one.
 */
fun dateRangeForMonth(year: Int, month: Int): Pair<Date, Date> {
    val start = GregorianCalendar(year, month - 1, 1)
    val end = (start.clone() as Calendar).apply { add(Calendar.MONTH, 1) }
    return start.time to end.time
}

/**
 * The first moment of the year and the first moment of the next one.
 */
fun dateRangeForYear(year: Int): Pair<Date, Date> =
    GregorianCalendar(year, Calendar.JANUARY, 1).time to GregorianCalendar(year + 1, Calendar.JANUARY, 1).time
