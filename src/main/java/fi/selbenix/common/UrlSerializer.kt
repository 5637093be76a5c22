/*
 * Stores a non-null java.net.URL as its string form in kotlinx.serialization formats, reading it
 * back through the URL constructor.
 */
package fi.selbenix.common

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public object UrlSerializer : KSerializer<URL> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URL) {
        encoder.encodeString(value.toString())
    }

    /**
     * Text without a known protocol makes the URL constructor throw MalformedURLException, which
     * fails the decode.
     */
    override fun deserialize(decoder: Decoder): URL = URL(decoder.decodeString())
}
