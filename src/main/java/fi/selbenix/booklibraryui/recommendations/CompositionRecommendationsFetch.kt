/*
 * Fetches recommendations for a list of composition members in parallel and returns them keyed by
 * member. fetchRecommendations turns each member into at most one Request, and the private
 * recommendations method sends it to the RecommendationsProvider call that matches its type. The
 * replies are then zipped into one map. A failed fetch for one member yields an empty result
 * rather than failing the whole map, so the returned Single fails only when no member has any
 * requests.
 */
package fi.selbenix.booklibraryui.recommendations

import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.common.Assertions
import io.reactivex.Single

internal class CompositionRecommendationsFetch(
    private val recommendationsProvider: RecommendationsProvider
) {
    /**
     * Signalled through the returned Single when no member has customer or product requests.
     */
    class NoRequestsException : Exception()

    enum class RequestType { CUSTOMER, PRODUCT }

    data class Request(
        val member: CompositionMember,
        val requests: RecommendationsRequests,
        val type: RequestType,
        val etag: String?
    )

    private fun recommendations(
        request: Request
    ): Single<RecommendationsResult> {
        return when (request.type) {
            RequestType.CUSTOMER -> recommendationsProvider.customerRecommendations(
                recommendations = request.requests,
                etag = request.etag
            )
            RequestType.PRODUCT -> recommendationsProvider.productRecommendations(
                recommendations = request.requests,
                etag = request.etag
            )
        }

    }

    fun fetchRecommendations(
        compositionMembers: List<CompositionMember>,
        etags: Map<CompositionMember, String?>? = null
    ): Single<Map<CompositionMember, RecommendationsResult>> {
        Assertions.assertMainThread()

        val requests = mutableListOf<Request>()

        for (member in compositionMembers) {
            val customerRequests: RecommendationsRequests? = member.customerRecommendations
            val productRequests: RecommendationsRequests? = member.productRecommendations

            // Customer requests win when a member has both: for members A (both), B (product only)
            // and C (neither), the list becomes A as CUSTOMER and B as PRODUCT, and C is left out
            // of the result map.
            val pair = when {
                customerRequests != null -> Pair(customerRequests, RequestType.CUSTOMER)
                productRequests != null -> Pair(productRequests, RequestType.PRODUCT)
                else -> null
            }

            pair?.let { (memberRequests, type) ->
                val etag = etags?.get(member)
                requests.add(Request(member, memberRequests, type, etag))
            }
        }

        //  There must be requests for recommendations if the function is called.
        if (requests.isEmpty()) {
            return Single.error(NoRequestsException())
        }

        val downloads = ArrayList<Single<Pair<CompositionMember, RecommendationsResult>>>(requests.size)

        for (request in requests) {
            val single = recommendations(request)
                    .onErrorReturn {
                        RecommendationsResult.empty()

                    }.map { result: RecommendationsResult ->
                        Pair(request.member, result)
                    }

            downloads += single
        }

        // zip emits once every download has produced its value; if the same member appears twice,
        // associate keeps the later pair.
        return Single.zip(downloads) { outRecommendations ->
            outRecommendations.associate { result ->
                val pair = result as Pair<CompositionMember, RecommendationsResult>
                Pair(pair.first, pair.second)
            }
        }
    }
}
