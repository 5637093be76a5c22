/*
 * Gets the download info for a book, album or playlist by fetching a JSON file under a prefix URL
 * chosen by media kind. For podcasts it builds that info from the metadata without any request.
 * Items that are not free first ask the token provider for a token. performDownload queues an
 * in-memory download and reads the reply. A 4xx reply goes through checkAccess for one retry with
 * a new token. Results reach the caller through the Listener, or through a Single for podcasts.
 */
package fi.selbenix.booklibraryui.download

import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.BookDownloadInfoResponse
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.extensions.token
import fi.selbenix.common.shared.TokenProvider.RequestReason
import fi.selbenix.common.shared.TokenProvider.TokenRequestTrigger
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import java.net.URL
import java.util.UUID

class BookDownloadInfoDownload(downloadRequirements: BookDownload.DownloadRequirements) {

    private val bookPrefixUrl = downloadRequirements.urlProvider.bookPrefixUrl
    private val albumPrefixUrl = downloadRequirements.urlProvider.albumPrefixUrl
    private val playlistPrefixUrl = downloadRequirements.urlProvider.playlistPrefixUrl

    private val downloadFactory = downloadRequirements.downloadFactory
    private val downloadQueue = downloadRequirements.downloadQueue
    private val tokenProvider = downloadRequirements.tokenProvider
    internal val gson = GsonProvider.defaultGson

    /**
     * Gets the outcome of a request: either the parsed info together with the bearer token that
     * fetched it, or a failure reason.
     */
    interface Listener {
        fun onDownloadCompleted(downloadInfo: DownloadInfo, token: String?)

        fun onDownloadFailed(failureReason: FailureReason)
    }

    /**
     * Second attempt after a 4xx reply. It passes hasCheckedForAccess = true, so a repeated 4xx
     * fails instead of asking for access again. The retry uses the token handed out by the
     * token provider for this access check.
     */
    internal fun checkAccess(url: URL, bearerToken: String?, uuid: UUID?, reason: RequestReason, listener: Listener) {
        // A null token means no access was granted. The failure reason is then mapped from the
        // same request reason that started the check.
        tokenProvider.token(reason, TokenRequestTrigger.BOOK_DOWNLOAD) { token ->
            if (token != null) {
                performDownload(url, token, uuid, hasCheckedForAccess = true, listener)
            } else {
                listener.onDownloadFailed(FailureReason.fromRequestReason(reason))
            }
        }
    }

    /**
     * Free items skip the token provider and are fetched without a bearer token. If the token
     * request returns null, the fetch still goes ahead without a token, so a 4xx reply can then
     * lead to the access check.
     */
    fun downloadInfoForGuid(guid: Guid, kind: MediaKind, freelyAvailable: Boolean, listener: Listener) {
        if (freelyAvailable) {
            downloadInfoForGuid(guid, kind, null, listener)
        } else {
            tokenProvider.token(
                RequestReason.NoToken(guid.uuid),
                TokenRequestTrigger.BOOK_DOWNLOAD
            ) { token -> downloadInfoForGuid(guid, kind, token, listener) }
        }
    }

    private fun downloadInfoForGuid(guid: Guid, kind: MediaKind, token: String?, listener: Listener) {
        // Podcasts are never fetched here: the request logs a warning and fails with Other.
        val prefixUrl = when (kind) {
            MediaKind.BOOK -> bookPrefixUrl
            MediaKind.ALBUM -> albumPrefixUrl
            MediaKind.PLAYLIST -> playlistPrefixUrl
            MediaKind.PODCAST -> {
                Log.warn(Log.LogMessage { "Should not get this far, no download info required for podcasts" })
                listener.onDownloadFailed(FailureReason.Other)
                return
            }
        }

        if (prefixUrl == null) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("Missing prefix url for media kind: ${kind}"))
            return
        }

        // The guid's string form plus .json is added as one path segment under the prefix, so a
        // prefix ending in /books gives /books/<guid>.json.
        val url = prefixUrl.toAndroidUri().buildUpon().appendPath("${guid}.json").build()
        performDownload(URL(url.toString()), token, guid.uuid, hasCheckedForAccess = false, listener)
    }

    private fun performDownload(
        url: URL,
        bearerToken: String?,
        uuid: UUID?,
        hasCheckedForAccess: Boolean,
        listener: Listener
    ) {
        val download = downloadFactory.downloadToMemory(url)
        bearerToken?.let { token ->
            download.setBearerToken(token)
        }

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(completedDownload: URLDownload, success: Boolean, exception: Exception?) {
                // A transport failure is reported as Network before the status code is looked at.
                if (!success) {
                    listener.onDownloadFailed(FailureReason.Network)
                    return
                }

                // 404 is checked first, so it ends as NotFound instead of going to the access
                // retry like other 4xx codes.
                if (completedDownload.httpStatusCode == 404) {
                    listener.onDownloadFailed(FailureReason.NotFound)
                    return
                }
                val isHttp2xx = completedDownload.httpStatusCode / 100 == 2
                // Maps a 4xx code to a token request reason: 403 gives NoEntitlements for this
                // uuid and any other 4xx gives NoAccess. For example, 401 gives NoAccess, while
                // 500 gives null and ends as Other.
                val accessRequestReason = when (completedDownload.httpStatusCode) {
                    in 400..499 -> if (completedDownload.httpStatusCode == 403) {
                        RequestReason.NoEntitlements(uuid)
                    } else {
                        RequestReason.NoAccess
                    }
                    else -> null
                }

                if (isHttp2xx) {
                    val responseString = completedDownload.responseAsUTF8String
                    // A 2xx reply with an empty or blank body fails as missing metadata and is not
                    // parsed.
                    if (responseString.isNullOrBlank()) {
                        listener.onDownloadFailed(FailureReason.MissingMetadata("Download info response JSON missing"))
                    } else {
                        val downloadInfoResponse = gson.fromJson(
                            responseString,
                            BookDownloadInfoResponse::class.java
                        )
                        // The token passed back is the one this request used, so after an access
                        // check it is the new token.
                        listener.onDownloadCompleted(downloadInfoResponse.downloadInfo, bearerToken)
                    }
                } else {
                    if (accessRequestReason != null) {
                        // Only the first 4xx leads to checkAccess. The retry runs with
                        // hasCheckedForAccess true, so a second 4xx fails with its mapped reason
                        // and no further retry is made.
                        if (!hasCheckedForAccess) {
                            checkAccess(url, bearerToken, uuid, accessRequestReason, listener)
                        } else {
                            listener.onDownloadFailed(FailureReason.fromRequestReason(accessRequestReason))
                        }
                    } else {
                        listener.onDownloadFailed(FailureReason.Other)
                    }
                }
            }
        })

        downloadQueue.queueDownload(download)
    }

    /**
     * Non-free podcasts also request a token under PROTECTED_AUDIO and pair it with the info,
     * while free ones pair the info with null. Any other metadata type gives an error Single.
     */
    fun downloadInfoForPodcast(metadata: Metadata): Single<Pair<DownloadInfo, String?>> {
        val downloadInfo = when (metadata) {
            is PodcastEpisode -> {
                DownloadInfo.fromPodcastEpisode(metadata)
            }

            is PodcastSeriesMetadata -> {
                DownloadInfo.fromPodcastSeries(metadata)
            }

            else -> {
                null
            }
        }
        return if (downloadInfo != null) {
            if (!metadata.isFreelyAvailable) {
                tokenProvider.token(
                    RequestReason.NoToken(metadata.guid.uuid),
                    TokenRequestTrigger.PROTECTED_AUDIO
                ).map { accessInfo ->
                    Pair(downloadInfo, accessInfo.value)
                }
            } else {
                Single.just(Pair(downloadInfo, null))
            }
        } else {
            Single.error(Exception("Could not create download info from podcast episode"))
        }
    }
}
