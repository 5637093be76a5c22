/*
 * Fetches metadata for a set of tracks by POSTing their GUIDs as JSON to one fixed URL through
 * TokenProviderDownload. It then parses the reply and returns the matching AudioItems in the order
 * the GUIDs were requested.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.Gson
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.common.Guid
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload.RequestMethod
import fi.selbenix.common.urldownload.setAccept
import fi.selbenix.common.urldownload.setContentType
import io.reactivex.Single
import java.net.URL
import kotlin.text.Charsets

class TrackMetadataNetworking(
    private val url: URL,
    private val downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    tokenProvider: TokenProvider,
    private val tokenProviderRequestTrigger: TokenProvider.TokenRequestTrigger,
    private val gson: Gson,
) {
    private val tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)

    fun trackMetadata(trackGuids: List<Guid>): Single<List<AudioItem>> =
        tokenProviderDownload.perform({
            downloadFactory.downloadToMemory(url).apply {
                requestMethod = RequestMethod.POST
                setContentType(ContentType.JSON)
                setAccept(ContentType.JSON)
                // The body is a TrackMetadataBody, so the GUIDs go out under the track_guids key.
                bytesToUpload = gson.toJson(TrackMetadataBody(trackGuids)).toByteArray(Charsets.UTF_8)
            }
        }, tokenProviderRequestTrigger)
            .map { download ->
                val tracks = gson.fromJson(download.responseAsUTF8String, TrackMetadataResponse::class.java).tracks
                // Output follows the request, not the reply. For request [A, B, C] and reply [C,
                // A], the result is [A, C]. GUIDs absent from the reply are dropped, and a
                // repeated GUID yields its item again.
                trackGuids.mapNotNull { guid -> tracks.find { guid == it.guid } }
            }
}
