/*
 * Title and change-button label for the privacy policy change prompt; Gson reads
 * change_button_title into changeButtonTitle.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

public data class PrivacyPolicyChangeConsentUIConfig(
    @SerializedName(value = "title")
    val title: String,
    @SerializedName(value = "change_button_title")
    val changeButtonTitle: String,
)
