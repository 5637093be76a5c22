/*
 * Defines the crop shapes a news image can take; JSON "circle" reads as CIRCLE.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

enum class NewsImageCrop {
    @SerializedName("circle")
    CIRCLE,
}
