package fi.selbenix.common

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object OptionalUrlSerializer : KSerializer<URL?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URL?) {
        // A null value is written as the text "null", which the reading side cannot parse as a URL
        // and so reads back as null.
        encoder.encodeString(value.toString())
    }

    /**
     * Any Throwable raised while decoding or parsing, such as a MalformedURLException for a
     * missing protocol, yields null instead of failing the whole decode.
     */
    override fun deserialize(decoder: Decoder): URL? = try {
        URL(decoder.decodeString())
    } catch (_: Throwable) {
        null
    }
}
