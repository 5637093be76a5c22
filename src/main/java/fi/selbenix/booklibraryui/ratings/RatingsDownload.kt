/*
 * Downloads two rating feeds, a summaries feed and a by-user feed under a shared prefix URL, into
 * their own files through etag-aware downloads, and keeps each feed's etag in SharedPreferences
 * under its own key. setPrefixUrl must run before download; until it does, the download fields are
 * null, nothing is requested and completion is never called. Each download's delegate records its
 * result, and checkResults merges the two into a single result once both are known.
 */
package fi.selbenix.booklibraryui.ratings

import android.content.SharedPreferences
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

/**
 * Helper class for downloading both overall ratings and ratings given by user into files.
 * Keeps track of etags used while downloading.
 */
class RatingsDownload(
    private val ratingsFeedFile: File,
    private val userRatingsFeedFile: File,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences
) {
    private var ratingsDownload: EtagDownload? = null
    /**
     * Kept apart from its etag wrapper so that download can set the bearer token on it before each
     * request.
     */
    private var userRatingsDownload: URLDownload? = null
    private var userRatingsEtagDownload: EtagDownload? = null

    fun setPrefixUrl(prefixUrl: URL) {
        // For example, a prefix whose path is /api gives /api/summaries here and /api/by-user
        // below.
        val ratingsUri = prefixUrl.toAndroidUri().buildUpon().appendPath("summaries").build()
        val ratingsUrl = URL(ratingsUri.toString())

        val download = downloadFactory.downloadToFile(ratingsUrl, ratingsFeedFile)
        ratingsDownload = EtagDownload(download, downloadQueue)

        val userUri = prefixUrl.toAndroidUri().buildUpon().appendPath("by-user").build()
        val userUrl = URL(userUri.toString())
        userRatingsDownload = downloadFactory.downloadToFile(userUrl, userRatingsFeedFile)
        userRatingsEtagDownload = EtagDownload(userRatingsDownload!!, downloadQueue)
    }

    fun download(useRatingsEtag: Boolean, useUserRatingsEtag: Boolean, bearerToken: String?, completion: (EtagDownload.Result) -> Unit) {
        var ratingsResult: EtagDownload.Result? = null
        // With no token the user feed is not requested, so its result is set to FAILED up front;
        // otherwise checkResults would wait forever for a second result.
        var userRatingsResult: EtagDownload.Result? = if (bearerToken == null) EtagDownload.Result.FAILED else null

        ratingsDownload?.download(object : EtagDownload.Delegate {
            override var etag: String?
                get() = if (useRatingsEtag) {
                    preferences.getString(KEY_RATINGS_FEED_ETAG, null)
                } else {
                    null
                }
                set(etag) {
                    with(preferences.edit()) {
                        putString(KEY_RATINGS_FEED_ETAG, etag)
                        apply()
                    }
                }

            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                ratingsResult = result
                // Both callbacks pass the current pair of results, so whichever download finishes
                // second sees both set and triggers completion.
                checkResults(ratingsResult, userRatingsResult, completion)
            }
        })

        if (bearerToken != null) {
            // Setting the token on the plain download affects the etag wrapper because that
            // wrapper was built around this same object.
            userRatingsDownload?.bearerToken = bearerToken
            userRatingsEtagDownload?.download(object : EtagDownload.Delegate {
                override var etag: String?
                    get() = if (useUserRatingsEtag) {
                        preferences.getString(KEY_USER_RATINGS_FEED_ETAG, null)
                    } else {
                        null
                    }
                    set(etag) {
                        with(preferences.edit()) {
                            putString(KEY_USER_RATINGS_FEED_ETAG, etag)
                            apply()
                        }
                    }

                override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                    userRatingsResult = result
                    checkResults(ratingsResult, userRatingsResult, completion)
                }
            })
        }
    }

    /**
     * Returns without calling completion while either result is null. Otherwise any SUCCESS wins,
     * then any NOT_MODIFIED, else FAILED; for example, NOT_MODIFIED plus FAILED gives
     * NOT_MODIFIED.
     */
    internal fun checkResults(ratingsResult: EtagDownload.Result?, userRatingsResult: EtagDownload.Result?, completion: (EtagDownload.Result) -> Unit) {
        if (ratingsResult == null || userRatingsResult == null) {
            return
        }

        val result = when {
            ratingsResult == EtagDownload.Result.SUCCESS || userRatingsResult == EtagDownload.Result.SUCCESS -> EtagDownload.Result.SUCCESS
            ratingsResult == EtagDownload.Result.NOT_MODIFIED ||
                userRatingsResult == EtagDownload.Result.NOT_MODIFIED -> EtagDownload.Result.NOT_MODIFIED
            else -> EtagDownload.Result.FAILED
        }

        completion(result)
    }

    companion object {
        /**
         * Separate keys keep the two feeds' etags from overwriting each other.
         */
        const val KEY_RATINGS_FEED_ETAG = "booklibraryuiratingsfeedetag"
        const val KEY_USER_RATINGS_FEED_ETAG = "booklibraryuiuserratingsfeedetag"
    }
}
