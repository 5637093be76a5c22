package fi.selbenix.common.analytics.http

import com.google.gson.JsonObject
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

/**
 * When evaluated, this class provides a value based on whether a user has given consent or not.
 *
 * @param name The name of the parameter put into the context.
 * @param consentKey The consent key that should be evaluated.
 * @param valueIfConsent The value to use if consent has been given.
 * @param valueIfNoConsent The value to use if consent has not been given.
 */
class BoundParameterConsent(
    private val name: String,
    private val consentKey: String,
    private val valueIfConsent: Any,
    private val valueIfNoConsent: Any
) : BoundParameter {

    override fun injectIntoContext(
        context: MutableMap<String, Any?>,
        privacyPolicyConsent: PrivacyPolicyConsentInterface
    ) {
        // Any existing context entry with the same name is overwritten in either branch.
        if (privacyPolicyConsent.hasPrivacyConsentForKey(consentKey)) {
            context[name] = valueIfConsent
        } else {
            context[name] = valueIfNoConsent
        }
    }

    companion object {

        /**
         * Returns null if "parameter", "value" or any consent field is missing, instead of
         * failing. The two values are stored as Gson JSON elements, not converted to Kotlin types.
         */
        fun fromConfig(jsonObject: JsonObject): BoundParameterConsent? {
            val name = jsonObject.get("parameter")?.asString ?: return null
            val value = jsonObject.get("value")?.asJsonObject ?: return null
            val key = value.get("consent_key")?.asString ?: return null
            val valueIfConsent = value.get("if_consent_given") ?: return null
            val valueIfNoConsent = value.get("if_consent_not_given") ?: return null
            return BoundParameterConsent(name, key, valueIfConsent, valueIfNoConsent)
        }
    }
}
