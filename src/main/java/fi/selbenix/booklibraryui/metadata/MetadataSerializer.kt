/*
 * Decodes JSON metadata as either a podcast episode or book metadata, picking the serializer from
 * the object's kind field.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.common.Log
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject

@OptIn(ExperimentalSerializationApi::class)
internal object MetadataSerializer : KSerializer<Metadata> {

    /**
     * The descriptor lists only kind; each decoded type's fields come from its own serializer.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Metadata") {
        element<String>("kind")
    }

    override fun deserialize(decoder: Decoder): Metadata {
        require(decoder is JsonDecoder)
        val jsonElement = decoder.decodeJsonElement()

        var kind: String? = null

        try {
            // toString yields quoted JSON text, so quotes are stripped and case lowered:
            // "Podcast_Episode" becomes podcast_episode. A non-object element throws here and is
            // only logged, leaving kind null.
            kind = jsonElement.jsonObject["kind"]?.toString()
                ?.lowercase()
                ?.replace("\"", "")
        } catch (t: Throwable) {
            Log.warn(t)
        }

        // Any other kind, including a missing one, decodes as BookMetadata.
        return if (kind == "podcast_episode") {
            decoder.json.decodeFromJsonElement(PodcastEpisode.serializer(), jsonElement)
        } else {
            decoder.json.decodeFromJsonElement(BookMetadata.serializer(), jsonElement)
        }
    }

    /**
     * Encoding always throws NotImplementedError.
     */
    override fun serialize(encoder: Encoder, value: Metadata) {
        throw NotImplementedError()
    }
}
