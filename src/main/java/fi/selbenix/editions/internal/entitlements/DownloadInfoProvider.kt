/*
 * Fetches DownloadInfo for an edition GUID from "<url>/<guid>.json", optionally with a bearer JWT
 * from TokenProvider. On auth errors it requests a fresh token once and retries.
 * downloadInfo(guid, skipUuid) starts either with no token or with a token requested for reason
 * NoToken. Each auth failure maps to a new RequestReason in retryIfPossible, which passes canRetry
 * = false, so errors from the second attempt reach the caller unchanged.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.extensions.token
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadInfoException
import io.reactivex.Single
import java.net.URL
import java.util.UUID

internal class DownloadInfoProvider(
    private val url: URL,
    private val appdataNetworking: AppdataNetworking,
    private val tokenProvider: TokenProvider,
    variants: Array<String>,
) : EditionsDownloadInfoProvider {

    /**
     * The variants are joined with ", " into the accepted_variants value; for example, [a, b]
     * becomes "a, b".
     */
    private val variants = variants.joinToString()

    private fun fetchDownloadInfoWithJwt(
        guid: String,
        reason: TokenProvider.RequestReason,
        canRetry: Boolean
    ): Single<DownloadInfo> {
        // A null token fails with NoToken without contacting the server. That error sits outside
        // the onErrorResumeNext handling, so it is never retried.
        return tokenProvider.token(reason, TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD).flatMap { (token) ->
            token?.let {
                fetchDownloadInfoWithJwt(guid, it, canRetry)
            } ?: Single.error(DownloadInfoException.NoToken)
        }
    }

    override fun downloadInfo(guid: String, skipUuid: Boolean): Single<DownloadInfo> {
        if (skipUuid) {
            // A null argument selects the String? overload, so the first request goes out without
            // an Authorization header.
            return fetchDownloadInfoWithJwt(guid, null, true)
        }
        // A guid that is not a UUID is only logged, and the token request then carries a null
        // uuid.
        var uuid: UUID? = null
        try {
            uuid = UUID.fromString(guid)
        } catch (e: Throwable) {
            Log.warn(e)
        }
        return fetchDownloadInfoWithJwt(guid, TokenProvider.RequestReason.NoToken(uuid), true)
    }

    private fun fetchDownloadInfoWithJwt(guid: String, jwt: String?, canRetry: Boolean): Single<DownloadInfo> {
        return downloadInfo(guid, jwt)
                .onErrorResumeNext { error ->
                    when {
                        error is DownloadInfoException.EntitlementsExpired -> {
                            retryIfPossible(canRetry, guid, error, TokenProvider.RequestReason.NoAccess)
                        }
                        error is DownloadInfoException.NoEntitlements -> {
                            var uuid: UUID? = null
                            try {
                                uuid = UUID.fromString(guid)
                            } catch (e: Throwable) {
                                Log.warn(e)
                            }
                            retryIfPossible(canRetry, guid, error, TokenProvider.RequestReason.NoEntitlements(uuid))
                        }
                        // This is reached from a 400 on a token-less request, so the retry asks
                        // for a token.
                        error is DownloadInfoException.NoToken -> {
                            retryIfPossible(canRetry, guid, error, TokenProvider.RequestReason.NoToken())
                        }
                        error is DownloadInfoException.Network ||
                        error is DownloadInfoException.InvalidEntitlements ||
                        error is DownloadInfoException.Unknown -> {
                            Single.error(error)
                        }
                        else -> {
                            Single.error(error)
                        }
                    }
                }
    }

    private fun downloadInfo(guid: String, jwt: String? = null): Single<DownloadInfo> {
        // The request is built and queued only on subscription, so each subscriber triggers its
        // own download.
        return Single.create { emitter ->
            val downloadUrl = url.toAndroidUri()
                    .buildUpon()
                    .appendPath("$guid.json")
                    .appendQueryParameter("accepted_variants", variants)
                    .build()
            val download = appdataNetworking.downloadToMemory(URL(downloadUrl.toString()))
            jwt?.let {
                download.setBearerToken(it)
            }
            // The listener gets the download itself so it can check for an Authorization header
            // when mapping a 400.
            download.setListener(DownloadInfoListener(emitter, download))
            appdataNetworking.queueDownload(download, true)
        }
    }

    private fun retryIfPossible(
        canRetry: Boolean,
        guid: String,
        error: Throwable,
        reason: TokenProvider.RequestReason
    ): Single<DownloadInfo> =
            if (canRetry) {
                // With canRetry false this is the last attempt: a repeated auth failure takes the
                // else branch and is emitted as is.
                fetchDownloadInfoWithJwt(guid, reason, false)
            } else {
                Single.error(error)
            }
}
