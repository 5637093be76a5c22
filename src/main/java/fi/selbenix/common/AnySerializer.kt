package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * `Any` type serializer that can be used to deserialise the `Any` -typed values.
 *
 * This is implemented so that it can only deserialise types that can originate from JSON, i.e.,
 * "basic JSON types", so primitive types, string types, arrays, and maps.
 *
 * Note that this does not *deserialise* the `Any` -typed values to their original types, but to the
 * corresponding set of primitives, lists and maps. Serialisation is not implemented.
 */
object AnySerializer : KSerializer<Any> {

    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("Any")

    private fun decodeJsonElement(element: JsonElement): Any {
        return when (element) {
            is JsonPrimitive -> {
                // Order matters. Quoted values stay strings, so "123" is a String. Booleans are
                // checked before numbers. The smallest numeric type that holds the value wins: 7
                // becomes Int, 3000000000 becomes Long, 1.5 becomes Float and 0.1 becomes Double.
                // JSON null is a primitive that matches no branch, so it throws.
                when {
                    element.isString -> element.content
                    // Only an unquoted true or false reaches this branch, because quoted values
                    // were returned as strings above.
                    element.content.equals("true", ignoreCase = true) ||
                            element.content.equals("false", ignoreCase = true) ->
                        element.boolean
                    element.intOrNull != null -> element.int
                    element.longOrNull != null -> element.long
                    element.floatOrNull != null && element.float.toDouble() == element.double -> element.float
                    element.doubleOrNull != null -> element.double
                    else -> throw SerializationException("Unknown primitive type: $element")
                }
            }

            is JsonObject ->
                LinkedHashMap<String, Any>().apply {
                    // LinkedHashMap keeps the object's keys in their JSON order. Nested values are
                    // decoded recursively.
                    element.forEach { (key, value) -> set(key, decodeJsonElement(value)) }
                }

            is JsonArray ->
                element.map { innerElement -> decodeJsonElement(innerElement) }

            else -> throw SerializationException("Unknown element type: $element")
        }
    }

    override fun deserialize(decoder: Decoder): Any {
        // Only JSON input is supported. Any other decoder fails here with
        // IllegalArgumentException.
        require(decoder is JsonDecoder)
        return decodeJsonElement(decoder.decodeJsonElement())
    }

    override fun serialize(encoder: Encoder, value: Any) {
        // Encoding always throws, so this serializer can only be used for reading.
        throw NotImplementedError()
    }
}
