/*
 * Gson-mapped prompt description whose version selects the stored consent keys, while the title
 * and button title reach callers only through getConsentUIConfig.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

public data class PrivacyPolicyPrompt(
    @SerializedName("title")
    private val title: String,
    @SerializedName("change_button_title")
    private val changeButtonTitle: String,
    @SerializedName("file_name")
    val fileName: String,
    @SerializedName("version")
    val version: Int,
) {
    public fun getConsentUIConfig(): PrivacyPolicyChangeConsentUIConfig {
        return PrivacyPolicyChangeConsentUIConfig(title, changeButtonTitle)
    }
}
