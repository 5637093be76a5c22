/*
 * Stores java.net.URI as its string form in kotlinx.serialization formats, so a value and its text
 * round-trip through toString and the URI constructor.
 */
package fi.selbenix.common

import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public object UriSerializer : KSerializer<URI> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("URI", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URI) {
        encoder.encodeString(value.toString())
    }

    /**
     * Unlike the optional URL serializer, malformed text is not caught, and the URISyntaxException
     * from the URI constructor fails the decode.
     */
    override fun deserialize(decoder: Decoder): URI = URI(decoder.decodeString())
}
