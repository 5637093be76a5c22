/*
 * Holds the review dialog's title, message and button labels, read from JSON.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

/**
 * ReviewPromptManager replaces {{appname}} in the title only.
 */
data class ReviewPromptTextConfig(
    @SerializedName("title")
    val title: String,

    @SerializedName("message")
    val message: String,

    @SerializedName("yes_text")
    val yesText: String,

    @SerializedName("no_text")
    val noText: String,
)
