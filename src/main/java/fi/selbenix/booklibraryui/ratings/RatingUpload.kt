/*
 * Posts a user's integer rating for a book guid as a JSON POST to the prefix URL plus the guid as
 * an extra path segment. The request goes through TokenProviderDownload with the USER_RATINGS_POST
 * trigger. The download is built inside a function handed to perform, so perform creates the
 * request whenever it invokes it. The response body is discarded. setPrefixUrl must run before
 * that builder does; otherwise prefixUrl.toString() yields the text "null" instead of a URL.
 */
package fi.selbenix.booklibraryui.ratings

import android.net.Uri
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Guid
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.shared.TokenProvider.TokenRequestTrigger.USER_RATINGS_POST
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownload.RequestMethod.POST
import io.reactivex.Single
import org.json.JSONObject
import java.net.URL

internal class RatingUpload(
    private val downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    tokenProvider: TokenProvider
) {
    private var prefixUrl: URL? = null
    private val tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)

    fun sendRating(guid: Guid, rating: Int): Single<Unit> {
        val buildDownload =
            fun(): URLDownload {
                val jsonBody = JSONObject().put("rating", rating)
                // appendPath adds the guid as one encoded segment. For example, a prefix path
                // /ratings becomes /ratings/<guid>.
                val uri = Uri.parse(prefixUrl.toString()).buildUpon().appendPath(guid.toString()).build()
                val download = downloadFactory.downloadToMemory(URL(uri.toString()))
                download.requestMethod = POST
                download.contentType = "application/json"
                // With rating 4 the body is {"rating":4}, encoded by toByteArray as UTF-8.
                download.bytesToUpload = jsonBody.toString().toByteArray()

                return download
            }
        // Whatever perform emits is mapped to Unit, so callers learn only success or failure.
        return tokenProviderDownload.perform(buildDownload, USER_RATINGS_POST).map { Unit }
    }

    fun setPrefixUrl(prefixUrl: URL) {
        this.prefixUrl = prefixUrl
    }
}
