/*
 * Converts Date values to and from JSON strings using the pattern list from DateFormats. Writing
 * always uses the first pattern, and reading passes the string and the whole list to parseDate.
 */
package fi.selbenix.common

import fi.selbenix.common.appconfig.DateFormats
import fi.selbenix.common.appconfig.parseDate

import java.util.Date

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class DateSerializer : KSerializer<Date> {

    private val formats = DateFormats.formats()

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Date) {
        // first() throws if DateFormats supplies an empty list.
        val dateStr = formats.first().format(value)
        encoder.encodeString(dateStr)
    }

    override fun deserialize(decoder: Decoder): Date {
        val dateAsString = decoder.decodeString()
        // A null result from parseDate becomes an exception that names the rejected string.
        return parseDate(formats, dateAsString) ?: throw Exception("Could not parse date string: $dateAsString")
    }
}
