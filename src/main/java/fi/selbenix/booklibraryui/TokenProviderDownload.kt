/*
 * Runs an authenticated download: it asks TokenProvider for a bearer token, queues the download
 * and reports the outcome through a SingleSubject. The public perform starts with a NoToken
 * request. The token callback builds a fresh download from provideDownload and queues it. Its
 * listener either completes the subject or, on 403 and on other 4xx codes except 404, asks for a
 * token again with a reason naming the failure. The didCheckForAccess flag allows only one such
 * retry per call.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.shared.TokenProvider.RequestReason
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

public class TokenProviderDownload(
    private val tokenProvider: TokenProvider,
    private val downloadQueue: IUrlDownloadQueue
) {
    public fun perform(
        provideDownload: () -> URLDownload,
        trigger: TokenProvider.TokenRequestTrigger
    ): Single<URLDownload> {
        val subject = SingleSubject.create<URLDownload>()
        val reason = RequestReason.NoToken()
        perform(provideDownload, reason, trigger, subject, null, false)
        return subject
    }

    private fun perform(
        provideDownload: () -> URLDownload,
        reason: RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        subject: SingleSubject<URLDownload>,
        error: Exception?,
        didCheckForAccess: Boolean
    ) {
        // A null token fails the subject with the HTTP error that led to this request, or with
        // NoTokenException on the first attempt.
        tokenProvider.token(reason, trigger) { token: String? ->
            if (token != null) {
                perform(provideDownload, trigger, token, subject, didCheckForAccess)
            } else {
                subject.onError(error ?: NoTokenException)
            }
        }
    }

    private fun perform(
        provideDownload: () -> URLDownload,
        trigger: TokenProvider.TokenRequestTrigger,
        token: String,
        subject: SingleSubject<URLDownload>,
        didCheckForAccess: Boolean
    ) {
        // Called on every attempt, so a retry gets a new download object.
        val download: URLDownload = provideDownload()
        download.setBearerToken(token)
        download.setListener(object : URLDownload.Listener() {
            public override fun onCompletion(
                urlDownload: URLDownload,
                success: Boolean,
                error: Exception?
            ) {
                val maybeError: Exception = error ?: UnknownException(urlDownload.getHttpStatusCode())
                // Order matters here. 404 is checked before the general 4xx case, so it never
                // retries. For example, a 401 retries once with NoAccess, and a second 401 fails
                // with UnknownException(401) unless the download reported its own error.
                when {
                    (!success) -> subject.onError(maybeError)
                    (urlDownload.getHttpStatusCode() / 100 == 2) -> subject.onSuccess(urlDownload)
                    (urlDownload.getHttpStatusCode() == 304) -> subject.onSuccess(urlDownload)
                    (urlDownload.getHttpStatusCode() == 403) -> this@TokenProviderDownload.checkForAccessIfNeeded(
                        provideDownload, RequestReason.NoEntitlements(), trigger, subject, maybeError, didCheckForAccess
                    )
                    (urlDownload.getHttpStatusCode() == 404) -> subject.onError(NotFoundException)
                    (urlDownload.getHttpStatusCode() / 100 == 4) -> this@TokenProviderDownload.checkForAccessIfNeeded(
                        provideDownload, RequestReason.NoAccess, trigger, subject, maybeError, didCheckForAccess
                    )
                    else -> subject.onError(maybeError)
                }
            }
        })
        downloadQueue.queueDownload(download)
    }

    private fun checkForAccessIfNeeded(
        provideDownload: () -> URLDownload,
        reason: RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        subject: SingleSubject<URLDownload>,
        error: Exception,
        didCheckForAccess: Boolean
    ) {
        // On a second failure the earlier error is reported instead of asking for another token.
        if (didCheckForAccess) {
            subject.onError(error)
        } else {
            this.perform(provideDownload, reason, trigger, subject, error, true)
        }
    }

    public object NoTokenException : Exception()

    public object NotFoundException : Exception()

    public data class UnknownException(val httpStatusCode: Int) : Exception()
}
