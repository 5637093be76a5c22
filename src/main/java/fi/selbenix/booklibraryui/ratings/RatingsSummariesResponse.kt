/*
 * Gson model for the ratings feed, mapping each book Guid to its summary.
 */
package fi.selbenix.booklibraryui.ratings

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.Guid

data class RatingsSummariesResponse(
    @SerializedName("summaries")
    val summaries: Map<Guid, RatingsSummary>,
)
