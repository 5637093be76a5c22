/*
 * Reads a nullable Int from JSON without failing. Quoted whole numbers and numeric literals are
 * converted; anything else ends as null, and unparsable strings and non-primitive elements are
 * logged.
 */
package fi.selbenix.common

import fi.selbenix.common.extensions.ifNotNullOrBlank
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

object OptionalLenientIntSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("OptionalIntSerializer", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int? {
        // Works only with the Json format; any other decoder fails here with
        // IllegalArgumentException.
        require(decoder is JsonDecoder)

        when (val element = decoder.decodeJsonElement()) {
            is JsonPrimitive -> {
                // JsonNull is a primitive that is not a string, and its content fails every
                // numeric check below, so it ends at the final return null.
                if (element.isString) {
                    try {
                        val string = element.content.ifNotNullOrBlank()
                        if (string != null) {
                            // toInt accepts only whole numbers, so "3.5" or "abc" throws
                            // NumberFormatException, which is logged and leads to null.
                            return string.toInt()
                        }
                    } catch (e: Throwable) {
                        Log.warn(e)
                    }
                } else {
                    if (element.intOrNull != null) {
                        return element.int
                    } else if (element.longOrNull != null) {
                        // A value that fits in a Long but not in an Int keeps only its low 32
                        // bits: 4294967297 becomes 1.
                        return element.long.toInt()
                    } else if (element.floatOrNull != null) {
                        // A fractional value such as 7.8 fails the int and long checks and is
                        // truncated toward zero to 7.
                        return element.content.toFloat().toInt()
                    } else if (element.content.toDoubleOrNull() != null) {
                        return element.content.toDouble().toInt()
                    }
                }
            }

            else -> {
                // Arrays and objects are not converted; they are logged and the field becomes
                // null.
                Log.warn { "Unsupported element: $element" }
            }
        }

        return null
    }

    override fun serialize(encoder: Encoder, value: Int?) {
        // Null is written as 0, so a round trip turns a missing value into 0.
        encoder.encodeInt(value ?: 0)
    }
}
