/*
 * Turns a JSON value into an availability period type for Gson, ignoring case and surrounding
 * whitespace.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.stringValueOrNull
import java.lang.reflect.Type

class AvailabilityPeriodTypeDeserializer : JsonDeserializer<PodcastEpisode.AvailabilityPeriod.Type> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext):
            PodcastEpisode.AvailabilityPeriod.Type {
        // A value that is not a string fails here with IllegalStateException.
        val type = json.stringValueOrNull ?: error("Period type must be a string")
        // For example " Paid " becomes "paid" and maps to PAID; any other text throws.
        return when (type.lowercase().trim()) {
            "free" -> PodcastEpisode.AvailabilityPeriod.Type.FREE
            "paid" -> PodcastEpisode.AvailabilityPeriod.Type.PAID
            else -> error("Unknown period type")
        }
    }
}
