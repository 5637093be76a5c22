package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * A font family of the spec; each source is a font file of the asset pack.
 */
data class FontFamily(
    val familyName: String,
    val sources: List<Source>,
) {
    data class Source(val file: String, val weight: Int, val style: FontStyle)
}

enum class FontStyle {
    @SerializedName("normal")
    NORMAL,

    @SerializedName("italic")
    ITALIC,
}
