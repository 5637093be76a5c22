/*
 * One book's rating count and mean; formattedMean rounds the mean to one decimal, so 3.456 gives
 * "3.5".
 */
package fi.selbenix.booklibraryui.ratings

import com.google.gson.annotations.SerializedName

data class RatingsSummary(
    @SerializedName("count")
    val count: Int,
    @SerializedName("mean")
    val mean: Double
) {
    val formattedMean: String
        get() = "%.1f".format(mean)
}
