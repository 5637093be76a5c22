package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName

/** A font by name and size (in sp), as the app config gives it. */
data class FontConfig(
    @SerializedName("name")
    val name: String,
    @SerializedName("size")
    val size: Float,
)
