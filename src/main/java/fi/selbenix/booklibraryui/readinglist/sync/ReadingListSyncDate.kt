package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.JsonDeserializer
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import fi.selbenix.common.appconfig.DateFormats
import fi.selbenix.common.appconfig.parseDate
import java.util.Date

/** Writes the dates of the sync JSON (reading list, read books, playlists) in the server's date format. */
class ReadingListSyncDateSerializer : JsonSerializer<Date> by JsonSerializer({ date, _, _ ->
    JsonPrimitive(DateFormats.formats().first().format(date))
})

/** Reads the dates of the sync JSON in any of the accepted date formats. */
object ReadingListSyncDateDeserializerFactory {
    fun create(): JsonDeserializer<Date> {
        val formats = DateFormats.formats()
        return JsonDeserializer { json, _, _ ->
            val text = json.asString
            parseDate(formats, text) ?: throw JsonParseException("Could not parse date string: $text")
        }
    }
}
