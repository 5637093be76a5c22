/*
 * Describes one editorial pick decoded by Gson, mapping snake_case JSON keys such as maggio_guid
 * and page_number onto Kotlin properties.
 */
package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.annotations.SerializedName

data class EditorialPick(
    @SerializedName("headline")
    val headline: String,
    @SerializedName("banner")
    val banner: String,
    @SerializedName("maggio_guid")
    val maggioGuid: String,
    @SerializedName("page_number")
    val pageNumber: Int,
    @SerializedName("image_url")
    val imageUrl: String
)
