/*
 * Rewrites an image URL's query string so that it carries a target width, height, pixel ratio and
 * scaling mode. scaledImageUrl first passes the URL through centeredImageUrl, which sets center-x
 * and center-y only when both are given. It then replaces width, height and mode, appends dpr, and
 * rebuilds the URL string. Results are kept in one shared LRU cache. A URL that fails to parse is
 * logged and returned as it came in, without being cached.
 */
package fi.selbenix.common.ui

import androidx.collection.LruCache
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.QueryKeyValuePair
import fi.selbenix.common.extensions.queryParams
import fi.selbenix.common.networking.NetworkUtils
import java.net.MalformedURLException
import java.net.URL

object ScaledImageUrlProvider {
    /**
     * Holds at most 1024 results, counted as one unit per entry because sizeOf is not overridden.
     */
    private val urlCache: LruCache<CoverUrlCacheKey, String> = LruCache(1024)

    fun scaledImageUrl(
        imageUrl: String,
        targetSize: IntSize,
        displayScale: Int,
        mode: ScaledImageMode = ScaledImageMode.STRETCH,
        centerX: Float? = null,
        centerY: Float? = null
    ): String {
        // The other overload takes mode before displayScale, so the positional order here is what
        // keeps the two values in the right slots.
        return scaledImageUrl(imageUrl, targetSize.width, targetSize.height, mode, displayScale, centerX, centerY)
    }

    fun scaledImageUrl(
        imageUrl: String,
        targetWidth: Int,
        targetHeight: Int,
        mode: ScaledImageMode = ScaledImageMode.STRETCH,
        displayScale: Int,
        centerX: Float? = null,
        centerY: Float? = null
    ): String {
        val centeredImageUrl = centeredImageUrl(imageUrl, centerX, centerY)
        val cacheKey = CoverUrlCacheKey("$displayScale:$centeredImageUrl", targetWidth, targetHeight, mode)

        val cachedUrl = urlCache.get(cacheKey)
        if (cachedUrl != null) {
            return cachedUrl
        }

        val url = try {
            URL(centeredImageUrl)
        } catch (e: MalformedURLException) {
            Log.error(e)
            // This early return skips the cache, so a malformed URL is parsed and logged again on
            // every call.
            return centeredImageUrl
        }

        // For "?width=10&q=1" with 300x200, scale 2 and CROP, this yields q=1, width=300,
        // height=200, dpr=2, mode=crop in that order.
        val modifiedUrl = queryParamsByModifyingOriginalParams(
            url,
            targetWidth,
            targetHeight,
            displayScale,
            mode
        )

        val urlStringByReplacingQuery = urlStringByReplacingQuery(
            url,
            NetworkUtils.queryStringFromQueryParams(modifiedUrl)
        )

        urlCache.put(cacheKey, urlStringByReplacingQuery)

        return urlStringByReplacingQuery
    }

    fun centeredImageUrl(
        imageUrl: String,
        centerX: Float? = null,
        centerY: Float? = null
    ): String {
        // Both coordinates are required. If either is null, the URL is left untouched and never
        // parsed.
        if (centerX == null || centerY == null) return imageUrl

        val url = try {
            URL(imageUrl)
        } catch (e: MalformedURLException) {
            Log.error(e)
            return imageUrl
        }

        val modifiedUrl = centeredQueryParamsByModifyingOriginalParams(
            url,
            centerX,
            centerY,
        )

        return urlStringByReplacingQuery(
            url,
            NetworkUtils.queryStringFromQueryParams(modifiedUrl)
        )
    }

    private fun centeredQueryParamsByModifyingOriginalParams(
        url: URL,
        centerX: Float,
        centerY: Float,
    ): List<QueryKeyValuePair> {
        // Old center values are dropped and new ones appended at the end, so the other parameters
        // keep their relative order.
        val queryParams = url.queryParams()
            .filter { it.key != "center-x" && it.key != "center-y" }
            .toMutableList()

        queryParams.add(QueryKeyValuePair("center-x", centerX.toString()))
        queryParams.add(QueryKeyValuePair("center-y", centerY.toString()))

        return queryParams
    }

    private fun queryParamsByModifyingOriginalParams(
        url: URL,
        targetWidth: Int,
        targetHeight: Int,
        displayScale: Int,
        mode: ScaledImageMode
    ): List<QueryKeyValuePair> {
        val queryParams = url.queryParams()
            .filter { it.key != "width" && it.key != "height" && it.key != "mode" }
            .toMutableList()

        queryParams.add(QueryKeyValuePair("width", targetWidth.toString()))
        queryParams.add(QueryKeyValuePair("height", targetHeight.toString()))
        queryParams.add(QueryKeyValuePair("dpr", displayScale.toString()))
        queryParams.add(QueryKeyValuePair("mode", mode.modeString))

        return queryParams
    }

    /**
     * With no query, the new one is appended after "?". Otherwise the original query text is
     * substituted within the full URL string.
     */
    private fun urlStringByReplacingQuery(url: URL, query: String): String {
        val urlString = url.toString()

        val urlQuery = url.query
        return if (urlQuery.isNullOrBlank())
            "$urlString?$query"
        else
            urlString.replace(urlQuery, query)
    }

    /**
     * The data class equality over all four fields is what makes cache lookups match.
     */
    @Suppress("ConstParameterName")
    data class CoverUrlCacheKey(
        val imageUrl: String,
        val width: Int,
        val height: Int,
        val mode: ScaledImageMode,
    )

    @Suppress("EnumNaming")
    enum class ScaledImageMode {
        CROP,
        FIT,
        STRETCH;

        /**
         * This text is sent as the mode query parameter.
         */
        internal val modeString: String
            get() = when (this) {
                CROP -> "crop"
                FIT -> "fit"
                STRETCH -> "stretch"
            }
    }
}
