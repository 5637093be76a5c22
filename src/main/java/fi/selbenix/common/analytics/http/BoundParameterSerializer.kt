package fi.selbenix.common.analytics.http

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalSerializationApi::class)
private object BoundParameterSerializer : KSerializer<BoundParameter?> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("BoundParameter")

    override fun deserialize(decoder: Decoder): BoundParameter? {
        // Only JSON input is supported; any other decoder fails with IllegalArgumentException.
        require(decoder is JsonDecoder)
        val element = decoder.decodeJsonElement().jsonObject
        val type = element["type"]?.jsonPrimitive?.content
        // Only the "consent" type is recognised; other or missing types yield null.
        if (type == "consent") {
            // Same shape as BoundParameterConsent.fromConfig, but the values stay kotlinx JSON
            // elements.
            val name = element["parameter"]?.jsonPrimitive?.content ?: return null
            val value = element["value"]?.jsonObject ?: return null
            val key = value["consent_key"]?.jsonPrimitive?.content ?: return null
            val valueIfConsent = value["if_consent_given"] ?: return null
            val valueIfNoConsent = value["if_consent_not_given"] ?: return null
            return BoundParameterConsent(name, key, valueIfConsent, valueIfNoConsent)
        }

        return null
    }

    override fun serialize(encoder: Encoder, value: BoundParameter?) {
        TODO()
    }
}
