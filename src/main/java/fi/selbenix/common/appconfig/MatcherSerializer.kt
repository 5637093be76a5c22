/*
 * Reads a RemoteReporting Matcher from a JSON object by checking its keys in a fixed priority:
 * all, then context_key, then message_has_prefix. It falls back to Matcher.None when none apply.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.appconfig.RemoteReporting.Matcher
import fi.selbenix.common.has
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@SuppressWarnings("ThrowsCount")
internal object MatcherSerializer : KSerializer<Matcher> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Matcher")

    override fun deserialize(decoder: Decoder): Matcher {
        // Needs a JsonDecoder to read the raw JSON tree; other decoders fail with
        // IllegalArgumentException.
        require(decoder is JsonDecoder)

        val json = decoder.decodeJsonElement().jsonObject

        when {
            // "all" wins only when it is true; a false value falls through to the next checks. For
            // example, {"all":false,"context_key":"x"} gives ContextKey("x").
            json.has("all") ->
                if (json["all"]?.jsonPrimitive?.boolean == true) {
                    return Matcher.All
                }
        }

        when {
            json.has("context_key") -> {
                val contextKey = json["context_key"]?.jsonPrimitive?.content
                    ?: throw SerializationException("context_key is not string")

                return when {
                    // With context_value present, the matcher needs both key and value; otherwise
                    // it matches on the key alone.
                    json.has("context_value") -> Matcher.ContextKeyValue(
                        key = contextKey,
                        value = json["context_value"]?.jsonPrimitive?.content!!
                    )
                    else -> Matcher.ContextKey(contextKey)
                }
            }
        }

        when {
            json.has("message_has_prefix") -> {
                val messagePrefix = json["message_has_prefix"]?.jsonPrimitive?.content
                return Matcher.MessagePrefix(messagePrefix!!)
            }
        }

        return Matcher.None
    }

    override fun serialize(encoder: Encoder, value: Matcher) {
        TODO()
    }
}
