package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The date formats of the server's JSON, ISO 8601; the first is the one dates are written in. */
object DateFormats {
    private val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mmXXX",
        "yyyy-MM-dd",
    )

    /** New instances on each call, since DateFormat is not thread-safe. */
    @JvmStatic
    fun formats(): List<DateFormat> = patterns.map { pattern ->
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}

/** Gson adapter for dates in DateFormats; a date in any other form fails the whole parse. */
class ThrowingDateParser : JsonDeserializer<Date> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date =
        parseDate(DateFormats.formats(), json.asString) ?: throw JsonParseException("Could not parse date: $json")
}

/** Gson adapter for dates in DateFormats; a date in any other form reads as null. */
class DateParser : JsonDeserializer<Date?> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date? =
        runCatching { parseDate(DateFormats.formats(), json.asString) }.getOrNull()
}
