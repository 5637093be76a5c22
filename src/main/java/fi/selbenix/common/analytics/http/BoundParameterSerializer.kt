/*
 * Defines BoundParameter and two readers for one JSON shape, one for Gson-parsed config and one
 * for kotlinx.serialization. Both build a BoundParameterConsent only when the type is "consent"
 * and every required field is present, and return null otherwise.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import java.lang.reflect.Type
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A value put into every analytics event's context, chosen by the user's privacy choices. */
@Serializable(with = BoundParameterSerializer::class)
interface BoundParameter {
    /**
     * Writes one entry under a parameter name into the given context map, using
     * privacyPolicyConsent to choose its value.
     */
    fun injectIntoContext(context: MutableMap<String, Any?>, privacyPolicyConsent: PrivacyPolicyConsentInterface)
}

/** Reads bound parameters where the app config is parsed with Gson; unknown types give null. */
object BoundParameterGsonDeserializer : JsonDeserializer<BoundParameter?> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BoundParameter? {
        // A JSON array, primitive or null yields null here instead of throwing.
        val jsonObject = json.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        // For example, {"type":"consent"} with no parameter field passes this type check, but
        // fromConfig then returns null.
        return if (jsonObject.get("type")?.asString == "consent") BoundParameterConsent.fromConfig(jsonObject) else null
    }
}

@OptIn(ExperimentalSerializationApi::class)
private object BoundParameterSerializer : KSerializer<BoundParameter?> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("BoundParameter")

    override fun deserialize(decoder: Decoder): BoundParameter? {
        // Only JSON decoding is supported; any other decoder fails this require with
        // IllegalArgumentException.
        require(decoder is JsonDecoder)
        // Unlike the Gson reader, a non-object element throws here instead of giving null.
        val element = decoder.decodeJsonElement().jsonObject
        // content gives the primitive's raw text, so a JSON null type becomes "null" and falls
        // through to the null return.
        val type = element["type"]?.jsonPrimitive?.content
        if (type == "consent") {
            // Same shape as BoundParameterConsent.fromConfig.
            val name = element["parameter"]?.jsonPrimitive?.content ?: return null
            val value = element["value"]?.jsonObject ?: return null
            val key = value["consent_key"]?.jsonPrimitive?.content ?: return null
            // Held as Gson elements, as fromConfig holds them, so templates render them as JSON.
            val valueIfConsent = value["if_consent_given"]?.let { JsonParser.parseString(it.toString()) } ?: return null
            val valueIfNoConsent = value["if_consent_not_given"]?.let { JsonParser.parseString(it.toString()) } ?: return null
            return BoundParameterConsent(name, key, valueIfConsent, valueIfNoConsent)
        }

        return null
    }

    override fun serialize(encoder: Encoder, value: BoundParameter?) {
        TODO()
    }
}
