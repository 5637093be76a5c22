/*
 * Reads an Int that may arrive as a number with a fraction, and writes it back as an ordinary
 * integer.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object LenientIntSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LenientIntSerializer", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int {
        // The value is truncated toward zero: 3.9 becomes 3 and -2.5 becomes -2. Values beyond Int
        // range clamp to Int.MAX_VALUE or Int.MIN_VALUE.
        return decoder.decodeDouble().toInt()
    }

    override fun serialize(encoder: Encoder, value: Int) {
        encoder.encodeInt(value)
    }
}
