/*
 * Lets kotlinx.serialization read and write a Guid as a plain string.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Suppress("FunctionName")
object GuidSerializer : KSerializer<Guid> {
    override val descriptor: SerialDescriptor =PrimitiveSerialDescriptor( "fi.selbenix.common.Guid", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Guid) {
        // toString returns the stored normalized text, so the output is lowercase even if the
        // original input was not.
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): Guid {
        // Decoded text gets the same validation and normalization as newGuid; empty or overlong
        // strings throw, which aborts decoding of the enclosing value.
        return Guid.newGuid(decoder.decodeString()) ?: throw Exception("Invalid guid")
    }
}
