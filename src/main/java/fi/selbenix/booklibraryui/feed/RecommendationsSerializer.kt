/*
 * Lets kotlinx.serialization read a RecommendationsRequests from a single primitive string instead
 * of a structured object.
 */
package fi.selbenix.booklibraryui.feed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object RecommendationsSerializer: KSerializer<RecommendationsRequests> {
    /**
     * The STRING kind makes formats expect a bare value, such as a JSON string literal.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("RecommendationsRequests", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: RecommendationsRequests) {
        throw NotImplementedError()
    }

    /**
     * The decoded string becomes the body unchanged, with no parsing of its contents.
     */
    override fun deserialize(decoder: Decoder) =
        RecommendationsRequests(decoder.decodeString())
}
