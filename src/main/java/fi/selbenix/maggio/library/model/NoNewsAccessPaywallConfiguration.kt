/*
 * Holds a paywall's title and text, with Gson mapping the JSON keys title and text.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

public data class NoNewsAccessPaywallConfiguration(
    @SerializedName(value = "title")
    val title: String,
    @SerializedName(value = "text")
    val text: String,
)
