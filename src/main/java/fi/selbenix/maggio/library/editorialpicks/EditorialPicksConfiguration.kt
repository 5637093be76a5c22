package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.annotations.SerializedName

/**
 * A tab's "editorial_picks": where its list of editorial picks comes from.
 */
data class EditorialPicksConfiguration(
    @SerializedName("url")
    val url: String?,
)
