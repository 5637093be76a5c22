/*
 * One settings button read by Gson, whose raw type string and optional login flag are exposed
 * through computed properties with fallbacks.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class SettingsViewButton(
    val title: String,
    @SerializedName("type")
    private val _type: String,
    val url: String?,
    @SerializedName("url_template")
    val urlTemplate: String?,
    val asset: String?,
    @SerializedName("logged_in_only")
    private val _loggedInOnly: Boolean?
) {
    enum class Type {
        DELETE_ACCOUNT,
        EXTERNAL_URL,
        HTML_ASSET,
        UNKNOWN
    }

    /**
     * A missing logged_in_only key reads as false.
     */
    val loggedInOnly: Boolean
        get() = _loggedInOnly ?: false

    /**
     * Computed again on each read. Matching is exact, so "HTML_ASSET" or any unlisted string
     * yields UNKNOWN.
     */
    val type: Type
        get() = when (_type) {
            "html_asset" -> Type.HTML_ASSET
            "external_url" -> Type.EXTERNAL_URL
            "delete_account" -> Type.DELETE_ACCOUNT
            else -> Type.UNKNOWN
        }
}
