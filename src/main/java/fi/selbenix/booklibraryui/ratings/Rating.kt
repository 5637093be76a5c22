package fi.selbenix.booklibraryui.ratings

/** Data entity holding the aggregate ratings summary and the user's own rating. */
data class Rating(val summary: RatingsSummary?, val userRating: Int?)
