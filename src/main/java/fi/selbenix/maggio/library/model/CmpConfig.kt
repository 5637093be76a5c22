/*
 * Parses a consent-management config into a provider name, the prompt's UI texts and that
 * provider's raw JSON. The root JSON object is expected to hold one provider entry. Any failure
 * yields null rather than an exception.
 */
package fi.selbenix.maggio.library.model

import fi.selbenix.common.extensions.ifNotNullOrBlank

import org.json.JSONObject

public data class CmpConfig(
    val provider: String,
    val uiConfig: PrivacyPolicyChangeConsentUIConfig,
    val providerConfigJson: String,
) {
    public companion object {
        private const val TITLE_KEY = "title"
        private const val CHANGE_BUTTON_TITLE_KEY = "change_button_title"

        public fun fromConfig(config: String?): CmpConfig? {
            if (config == null) {
                return null
            }
            return try {
                val rootJson = JSONObject(config)
                val iterator = rootJson.keys()
                // Only the first key of the root object is used and any further keys are ignored;
                // an empty object gives null.
                if (iterator.hasNext()) {
                    val cmpKey = iterator.next()
                    if (cmpKey.isNullOrBlank()) {
                        return null
                    }
                    val cmpJson = rootJson.getJSONObject(cmpKey)
                    // The whole provider object, title fields included, is kept as JSON text;
                    // {"x":{"title":"T","change_button_title":"C"}} gives provider x with title T
                    // and button C.
                    val cmpConfigJson = cmpJson.toString()
                    val title = cmpJson.optString(TITLE_KEY).ifNotNullOrBlank() ?: return null
                    val changeButtonTitle = cmpJson.optString(CHANGE_BUTTON_TITLE_KEY).ifNotNullOrBlank() ?: return null
                    CmpConfig(
                        provider = cmpKey,
                        uiConfig = PrivacyPolicyChangeConsentUIConfig(
                            title = title,
                            changeButtonTitle = changeButtonTitle
                        ),
                        providerConfigJson = cmpConfigJson
                    )
                } else {
                    null
                }
            } catch (ex: Exception) {
                null
            }
        }
    }
}
