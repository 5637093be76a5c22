/*
 * Gson model for the user ratings feed, mapping each book Guid to an integer rating.
 */
package fi.selbenix.booklibraryui.ratings

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.Guid

data class UserRatingsResponse(
    @SerializedName("ratings")
    val ratings: Map<Guid, Int>
)
