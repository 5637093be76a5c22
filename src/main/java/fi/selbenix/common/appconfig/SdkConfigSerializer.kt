/*
 * Reads an SdkConfig subtype from JSON by decoding the raw element, optionally stepping into one
 * nested object, and handing that object to the wrapped serializer. Encoding always throws
 * NotImplementedError.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject

class SdkConfigSerializer<T : SdkConfig>(
    private val configSerializer: KSerializer<T>,
    private val nestedConfigKey: String? = null
) : KSerializer<T> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "SdkConfig",
        PrimitiveKind.STRING
    )

    override fun serialize(encoder: Encoder, value: T) {
        throw NotImplementedError("Serialization is not supported")
    }

    override fun deserialize(decoder: Decoder): T {
        // Only kotlinx Json decoders pass this check, and any other decoder fails with
        // IllegalArgumentException.
        require(decoder is JsonDecoder)
        // The input must be a JSON object, because jsonObject throws on any other element.
        val root = decoder.decodeJsonElement().jsonObject
        // Use the nested object when the key is set and present, otherwise the root object
        val config = nestedConfigKey?.let { root[it]?.jsonObject } ?: root
        return decoder.json.decodeFromJsonElement(configSerializer, config)
    }
}
