/*
 * Routes recommendation requests to the customer or the product networking instance. Either
 * instance may be null, and the matching method then returns a failed Single instead of making a
 * request.
 */
package fi.selbenix.booklibraryui.recommendations

import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import io.reactivex.Single

internal class RecommendationsProvider(
    private val customerRecommendationsNetworking: RecommendationsNetworking?,
    private val productRecommendationsNetworking: RecommendationsNetworking?
) {
    fun customerRecommendations(
        recommendations: RecommendationsRequests,
        etag: String? = null,
    ): Single<RecommendationsResult> {
        return recommendations(customerRecommendationsNetworking, recommendations, etag)
    }

    fun productRecommendations(recommendations: RecommendationsRequests, etag: String? = null): Single<RecommendationsResult> {
        return recommendations(productRecommendationsNetworking, recommendations, etag)
    }

    private fun recommendations(
        networking: RecommendationsNetworking?,
        recommendations: RecommendationsRequests,
        etag: String?
    ): Single<RecommendationsResult> {
        // A null networking makes this chain null, so control falls through to the error below.
        networking?.recommendations(recommendations, etag)?.let {
            return it
        }

        return Single.error(
            Exception("no networking available for recommendations")
        )
    }
}
