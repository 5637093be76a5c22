/*
 * Holds the deserialized analytics configuration, with paired name annotations so Gson and
 * kotlinx.serialization read the same keys. Events are grouped under string keys, and each consent
 * key maps to the attribute names that need privacy policy consent.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public class HttpAnalyticsConfiguration {
    public var events: HashMap<String, Array<HttpAnalyticsEvent>>? = null

    @SerializedName(value = "attributes_requiring_privacy_policy_consent_keys")
    @SerialName(value = "attributes_requiring_privacy_policy_consent_keys")
    public var attributesRequiringPrivacyPolicyConsentKeys: Array<ConsentKeyAttributes>? = null

    @SerializedName(value = "bound_parameters")
    @SerialName(value = "bound_parameters")
    public var boundParameters: Array<BoundParameter?>? = null

    @SerializedName(value = "external")
    public var external: Map<String, Map<String, @Contextual Any>>? = null

    /**
     * Rebuilt on every access; if two entries share a key, toMap keeps the last one's attributes.
     */
    private val consentKeysMap: Map<String, List<String>> get() {
        return attributesRequiringPrivacyPolicyConsentKeys?.map { it.key to it.attributes }?.toMap() ?: emptyMap()
    }

    /**
     * Unknown keys and a null consent list both give an empty list.
     */
    public fun attributesForConsentKey(key: String): List<String> {
        return consentKeysMap[key] ?: emptyList()
    }
    /**
     * Unlike the map lookup, duplicate keys are kept here, in array order.
     */
    public fun getConsentKeys(): List<String> {
        return attributesRequiringPrivacyPolicyConsentKeys?.map { it.key } ?: emptyList()
    }
}
