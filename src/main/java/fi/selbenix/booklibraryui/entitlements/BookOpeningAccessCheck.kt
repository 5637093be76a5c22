/*
 * Decides whether a book may be opened and delivers the answer as a Single of BookOpeningPolicy.
 * checkAccess settles the cheap local cases first: freely available books are allowed, while a
 * missing token or no connection is denied. Only then does it choose an access prefix URL by media
 * kind. performDownload queues an authenticated request to that URL and maps the completion result
 * or HTTP status to a policy, so a failure reaches the subscriber as a denial rather than an
 * RxJava error.
 */
package fi.selbenix.booklibraryui.entitlements

import fi.selbenix.booklibraryui.BookLibraryUrlProvider
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.BookOpeningPolicy.DenialReason
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import java.net.HttpURLConnection
import java.net.URL
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Built from a factory that creates the downloads, a queue that runs them, a connectivity check
 * and the provider of the access prefix URLs.
 */
class BookOpeningAccessCheck(private val downloadFactory: UrlDownloadFactory, private val downloadQueue: IUrlDownloadQueue, private val networkStateProvider: NetworkStateProvider, private val urlProvider: BookLibraryUrlProvider) {
    
    /**
     * Check access for the given book, and get an indication of whether the book should open.
     */
    fun checkAccess(metadata: Metadata, token: String?): Single<BookOpeningPolicy> =
        if (metadata.isFreelyAvailable) {
            // Free books skip the token and network checks entirely, so they open even offline and
            // without a token.
            Single.just(BookOpeningPolicy.ALLOW)
        } else if (token == null) {
            Log.debug { "No bearer token given, denying." }
            Single.just(BookOpeningPolicy.deny(DenialReason.NO_TOKEN))
        } else if (!networkStateProvider.isInternetConnectionAvailable()) {
            Log.debug { "No internet connection available, denying with network error." }
            Single.just(BookOpeningPolicy.deny(DenialReason.NETWORK_ERROR))
        } else {
            // Podcasts map to null, so they open without a server check, as does any kind whose
            // configured prefix is null.
            val bookAccessPrefixUrl = when (metadata.kind) {
                MediaKind.BOOK -> urlProvider.bookAccessPrefixUrl
                MediaKind.ALBUM, MediaKind.PLAYLIST -> urlProvider.albumAccessPrefixUrl
                MediaKind.PODCAST -> null
            }
            if (bookAccessPrefixUrl == null) {
                Log.debug { "No book access URL configured, allowing book to be opened." }
                Single.just(BookOpeningPolicy.ALLOW)
            } else {
                // The guid's string form is appended as the last path segment of the prefix, so
                // each book is checked at its own URL.
                val url = bookAccessPrefixUrl.toAndroidUri().buildUpon().appendPath(metadata.guid.toString()).build()
                val downloadUrl = URL(url.toString())
                performDownload(downloadUrl, token)
            }
        }
    
    private fun performDownload(url: URL, token: String): Single<BookOpeningPolicy> =
        Single.create {  emitter ->
            val download = downloadFactory.downloadToMemory(url)
            val urlDownload = download.apply {
                // With zero retries, one failed attempt is reported straight away as
                // NETWORK_ERROR.
                maxRetryCount = 0
                bearerToken = token
                // URLDownload has one call timeout, which bounds connecting and reading together.
                callTimeout = 5.toDuration(DurationUnit.SECONDS).toInt(DurationUnit.MILLISECONDS)
                listener = object : URLDownload.Listener() {
                    override fun onCompletion(downloadCompleted: URLDownload, success: Boolean, error: Exception?) {
                        when {
                            // Transport failure is tested first because a status code is only read
                            // once the request has completed.
                            !success -> {
                                Log.debug { "Network error, denying access to book." }
                                emitter.onSuccess(BookOpeningPolicy.deny(DenialReason.NETWORK_ERROR))
                            }
                            // 401 and 403 must come before the 4xx catch-all, or 403 would fall
                            // into it and be reported as NO_ACCESS instead of NO_ENTITLEMENTS.
                            downloadCompleted.httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                Log.debug { "No access to book, HTTP status ${downloadCompleted.httpStatusCode}" }
                                emitter.onSuccess(BookOpeningPolicy.deny(DenialReason.NO_ACCESS))
                            }
                            downloadCompleted.httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN -> {
                                Log.debug { "No access to book, HTTP status ${downloadCompleted.httpStatusCode}" }
                                emitter.onSuccess(BookOpeningPolicy.deny(DenialReason.NO_ENTITLEMENTS))
                            }
                            // Integer division groups codes by hundreds: for example, 404 / 100 =
                            // 4, so any other client error is denied as NO_ACCESS.
                            downloadCompleted.httpStatusCode / 100 == 4 -> {
                                Log.debug { "No access to book, HTTP status ${downloadCompleted.httpStatusCode}" }
                                emitter.onSuccess(
                                    BookOpeningPolicy.deny(DenialReason.NO_ACCESS),
                                )
                            }
                            // Any 2xx code allows opening; for example, 204 / 100 = 2.
                            downloadCompleted.httpStatusCode / 100 == 2 -> {
                                Log.debug { "Allowing access to book, HTTP status ${downloadCompleted.httpStatusCode}" }
                                emitter.onSuccess(BookOpeningPolicy.ALLOW)
                            }
                            else -> {
                                // Everything else, such as 3xx or 5xx (503 / 100 = 5), is treated
                                // as a network error and not as a lack of rights.
                                Log.debug { "Unexpected response, denying access to book, HTTP status ${downloadCompleted.httpStatusCode}" }
                                emitter.onSuccess(BookOpeningPolicy.deny(DenialReason.NETWORK_ERROR))
                            }
                        }
                    }
                }
            }
            // The Single completes only when the listener fires, and because the create block runs
            // on each subscription, every subscriber queues its own request.
            downloadQueue.queueDownload(urlDownload)
        }
}
