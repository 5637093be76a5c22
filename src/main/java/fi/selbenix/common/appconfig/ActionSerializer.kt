/*
 * Decodes a JSON string into RemoteReporting.Action. "enable" maps to Enable, "disable" maps to
 * Disable, and any other string throws IllegalStateException.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

internal object ActionSerializer : KSerializer<RemoteReporting.Action> {
    override val descriptor = PrimitiveSerialDescriptor("Action", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): RemoteReporting.Action {
        // Decoding from a non-JSON format throws IllegalArgumentException here.
        require(decoder is JsonDecoder)

        return when (val action = decoder.decodeString()) {
            "enable" -> RemoteReporting.Action.Enable
            "disable" -> RemoteReporting.Action.Disable
            else -> error("Unknown action: $action")
        }
    }

    override fun serialize(encoder: Encoder, value: RemoteReporting.Action) {
        TODO()
    }
}
