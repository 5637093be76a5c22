/*
 * Sends one recommendations request as a JSON POST to a fixed URL and reports the outcome through
 * a SingleSubject. recommendations checks the token state and asks tokenProvider for a token, and
 * the token callback calls downloadRecommendations, which builds and queues the download. The
 * download's completion listener hands the response to processResponse, and each path through it
 * ends in one onSuccess or onError on the subject. An etag, when given, is sent as If-None-Match
 * so the server can answer not-modified without a body.
 */
package fi.selbenix.booklibraryui.recommendations

import com.google.gson.Gson

import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.net.URL
import java.nio.charset.StandardCharsets

internal class RecommendationsNetworking(
    private val url: URL,
    private val requiresAuthentication: Boolean,
    private val downloadQueue: IUrlDownloadQueue,
    private val downloadFactory: UrlDownloadFactory,
    private val tokenProvider: TokenProvider,
    private val gson: Gson
) {
    private fun downloadRecommendations(
        bearerToken: String?,
        recommendations: RecommendationsRequests,
        etag: String?,
        subject: SingleSubject<RecommendationsResult>
    ) {
        // The earlier hasToken check does not ensure the callback delivers a non-null token, so a
        // missing token is checked again here.
        if (requiresAuthentication && bearerToken == null) {
            subject.onError(Exception("requires authentication and did not get token"))
            return
        }

        val download = downloadFactory.downloadToMemory(url).apply {
            setContentType(ContentType.JSON)
            requestMethod = URLDownload.RequestMethod.POST

            bearerToken?.let {
                setBearerToken(it)
            }

            etag?.let {
                setRequestHeader("If-None-Match", it)
            }

            // The body is the text held by RecommendationsRequests, uploaded as UTF-8 bytes.
            val body = recommendations.body.toByteArray(StandardCharsets.UTF_8)

            bytesToUpload = body
        }

        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(
                download: URLDownload,
                success: Boolean,
                error: Exception?
            ) {
                processResponse(success, subject, download)
            }

        }

        // The subject completes only after the queued download finishes and its listener runs.
        downloadQueue.queueDownload(download)
    }

    private fun processResponse(
        success: Boolean,
        subject: SingleSubject<RecommendationsResult>,
        download: URLDownload
    ) {
        // A not-modified answer has no body to parse, so it is classified before the body is read.
        if (EtagDownload.result(download, success) == EtagDownload.Result.NOT_MODIFIED) {
            subject.onSuccess(RecommendationsResult(emptyList(), download.etag, EtagDownload.Result.NOT_MODIFIED))
            return
        }

        if (!success) {
            subject.onError(Exception("network request failed"))
            return
        }

        val response = download.responseAsUTF8String
        if (response == null) {
            subject.onError(Exception("no response"))
            return
        }

        // Parse failures such as malformed JSON reach the caller as the subject's error instead of
        // escaping the listener.
        try {
            val result = gson.fromJson(response, RecommendationsResponse::class.java)
            val networkingResult = EtagDownload.result(download, success)

            subject.onSuccess(
                RecommendationsResult(
                    recommendations = result.results,
                    etag = download.etag,
                    etagResult = networkingResult
                )
            )
        } catch (e: Exception) {
            subject.onError(e)
        }
    }

    /**
     * The token request starts as soon as this is called, not on subscription, and the subject
     * keeps its single result for any later subscriber.
     */
    fun recommendations(
        requests: RecommendationsRequests,
        etag: String? = null,
    ): Single<RecommendationsResult> {
        val subject = SingleSubject.create<RecommendationsResult>()

        // Fails at once, without asking for a token, when authentication is needed and none is
        // held.
        if (requiresAuthentication && !tokenProvider.hasToken) {
            subject.onError(Exception("requires authentication and has no token"))
            return subject
        }

        tokenProvider.token(
            TokenProvider.RequestReason.NoToken(),
            TokenProvider.TokenRequestTrigger.RECOMMENDATIONS
        ) { bearerToken ->
            downloadRecommendations(
                bearerToken = bearerToken,
                recommendations = requests,
                etag = etag,
                subject = subject
            )
        }

        return subject
    }
}
