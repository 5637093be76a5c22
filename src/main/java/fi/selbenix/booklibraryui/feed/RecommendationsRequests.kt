/*
 * Holds a recommendations request as one raw string body.
 */
package fi.selbenix.booklibraryui.feed

data class RecommendationsRequests(
    val body: String
)
