/*
 * Caches one SimpleDateFormat per pattern string, built with Locale.US, so repeated requests for
 * the same pattern return the same instance.
 */
package fi.selbenix.maggio.library.news

import java.text.SimpleDateFormat
import java.util.Locale

object DateFormatProvider {
    private val formatters = mutableMapOf<String, SimpleDateFormat>()

    fun dateFormat(dateFormatString: String): SimpleDateFormat {
        val formatter = formatters[dateFormatString]
        if (null != formatter) return formatter

        val newFormatter = SimpleDateFormat(dateFormatString, Locale.US)
        formatters[dateFormatString] = newFormatter
        return newFormatter
    }
}
