package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * The app's own privacy policy consent (app config "privacy_policy").
 */
data class PrivacyPolicyConfiguration(
    @SerializedName("privacy_policy_prompt")
    val privacyPolicyPrompt: PrivacyPolicyPrompt? = null,
    @SerializedName("accepted_keys_by_default")
    val acceptedKeysByDefault: List<String>? = null,
    @SerializedName("skip_consent_modal_on_launch")
    val skipConsentModalOnLaunch: Boolean? = null,
)
