/*
 * Carries recommendation lists together with the ETag and the download outcome of the fetch that
 * produced them.
 */
package fi.selbenix.booklibraryui.recommendations

import fi.selbenix.common.networking.EtagDownload

data class RecommendationsResult(
        val recommendations: List<Recommendations>,
        val etag: String?,
        val etagResult: EtagDownload.Result,
) {
    companion object {
        /**
         * Placeholder with no items, no ETag and a FAILED outcome.
         */
        fun empty(): RecommendationsResult = RecommendationsResult(
                recommendations = emptyList(),
                etag = null,
                etagResult = EtagDownload.Result.FAILED
        )
    }
}
