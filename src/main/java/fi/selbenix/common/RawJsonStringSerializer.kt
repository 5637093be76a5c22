/*
 * Reads any JSON element (object, array or primitive) back as its JSON text, so a field can keep
 * raw JSON unparsed. For example, {"a":1} decodes to the text {"a":1}, and the JSON string "x"
 * decodes to "x" with its quotes kept.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

public object RawJsonStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("RawJsonStringSerializer", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String) {
        // Writes the text as an ordinary JSON string value, not as an inline JSON element.
        encoder.encodeString(value)
    }

    override fun deserialize(decoder: Decoder): String {
        // Only JSON decoders can hand over a whole element; any other format fails with
        // IllegalArgumentException.
        require(decoder is JsonDecoder)
        return decoder.decodeJsonElement().toString()
    }
}
