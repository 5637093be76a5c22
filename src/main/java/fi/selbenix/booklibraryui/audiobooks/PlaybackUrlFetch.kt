/*
 * Turns playback endpoint URLs into the playback URLs those endpoints return. Each endpoint is
 * downloaded into memory through a factory built on the given download queue. A bearer
 * Authorization header is added when a token is given. The body is parsed as UTF-8 JSON into
 * PlaybackUrlResponse, and the parsed URLs are zipped back into one list. A bad status or an
 * unreadable body becomes an AudiobooksError inside the Single.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.rx.UrlSingleFactory
import io.reactivex.Single
import java.net.URL

class PlaybackUrlFetch(downloadQueue: IUrlDownloadQueue) {
    private val urlSingleFactory = UrlSingleFactory.make(downloadQueue)
    private val gson = GsonProvider.defaultGson

    /**
     * Wraps the URL in a one-element list and takes index 0 of the zipped result.
     */
    fun playbackUrl(url: URL, accessToken: String?): Single<URL> =
        playbackUrls(listOf(url), accessToken, true)
            .map { it[0] }

    fun playbackUrls(urls: List<URL>, accessToken: String?, cacheable: Boolean = false): Single<List<URL>> {
        val requests = urls
            .map {
                urlSingleFactory.makeMemorySingle(
                    request = UrlDownloadRequest(
                        url = it,
                        headers = accessToken?.let { token -> mapOf("Authorization" to "Bearer $token") },
                    )
                )
                .flatMap { urlDownloadResponse ->
                    parsePlaybackUrl(it, urlDownloadResponse)
                }
            }
        // Single.zip keeps the order of the requests, so the output list lines up with urls, and
        // an error from any request fails the whole Single.
        return Single.zip(requests) { toUrlList(it) }
    }

    private fun parsePlaybackUrl(url: URL, urlDownloadResponse: UrlDownloadResponse.Memory): Single<URL> {
        // Any status from 200 through 399 is parsed; for example, 404 becomes BadHttpStatus
        // without the body being read.
        if (urlDownloadResponse.statusCode !in 200..399) {
            return Single.error(AudiobooksError.BadHttpStatus(url, urlDownloadResponse.statusCode))
        }

        try {
            val json = String(urlDownloadResponse.bytes, Charsets.UTF_8)
            val response = gson.fromJson(json, PlaybackUrlResponse::class.java)

            // Gson returns null for an empty body, which falls through to BadResponse with no
            // exception.
            response?.let {
                return Single.just(it.url)
            }

            return Single.error(AudiobooksError.BadResponse(
                url = url,
                response = json,
                statusCode = urlDownloadResponse.statusCode,
            ))
        } catch (ex: Exception) {
            // Malformed JSON or an unparsable url value ends up here, keeping the raw body and the
            // cause.
            return Single.error(AudiobooksError.BadResponse(
                url = url,
                response = String(urlDownloadResponse.bytes, Charsets.UTF_8),
                statusCode = urlDownloadResponse.statusCode,
                exception = ex
            ))
        }
    }

    /**
     * zip passes its results as an untyped array, so each element is cast back to URL.
     */
    private fun toUrlList(results: Array<Any?>) = results.map { it as URL }
}
