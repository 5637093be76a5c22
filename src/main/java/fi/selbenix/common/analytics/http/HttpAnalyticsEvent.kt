/*
 * Describes one HTTP request for analytics, readable by Gson or kotlinx.serialization; its
 * properties are open so subclasses can override them. The body can be given as plain text, as
 * JSON or as form parameters, and outputMode picks among them by a fixed priority.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.RawJsonStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public open class HttpAnalyticsEvent {
    public open val body: String? = null

    @SerializedName(value = "body_parameters")
    @SerialName(value = "body_parameters")
    public open val bodyParameters: HashMap<String, String>? = null

    @SerializedName(value = "body_json")
    @SerialName(value = "body_json")
    @Serializable(with = RawJsonStringSerializer::class)
    public open val bodyJson: String? = null
    public open val method: String? = null
    public open val url: String? = null
    public open val headers: HashMap<String, String>? = null

    @SerializedName(value = "required_privacy_policy_consent_key")
    @SerialName(value = "required_privacy_policy_consent_key")
    public open val requiredPrivacyPolicyConsentKey: String? = null

    @SerializedName(value = "response_store_key")
    @SerialName(value = "response_store_key")
    public open val responseStoreKey: String? = null

    /**
     * Checked in the order body, bodyJson, bodyParameters, so an event with both body and bodyJson
     * gives TEXT, and an event with none of them also gives TEXT.
     */
    public open val outputMode: OutputMode get() {
        if (body != null) {
            return OutputMode.TEXT
        } else if (bodyJson != null) {
            return OutputMode.JSON
        } else if (bodyParameters != null) {
            return OutputMode.FORM
        } else {
            return OutputMode.TEXT
        }
    }

    /**
     * Leaves out body, bodyJson, the consent key and the response store key.
     */
    override fun toString(): String {
        return "HttpAnalyticsEvent{" +
                "bodyParameters=" + bodyParameters +
                ", method='" + method + '\'' +
                ", url='" + url + '\'' +
                ", headers=" + headers +
                '}'
    }

    public enum class OutputMode {
        TEXT,
        JSON,
        FORM
    }
}
