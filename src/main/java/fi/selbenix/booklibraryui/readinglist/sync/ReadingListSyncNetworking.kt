/*
 * Sends pending reading-list edits to one server URL and turns the reply into a
 * ReadingListResponse. Each call builds an in-memory download through the factory inside
 * TokenProviderDownload.perform, which also receives the token request trigger. The resulting
 * Single maps the UTF-8 response body through a private Gson copy that has adapters for NewState
 * and Date. An empty edit list becomes a plain GET that only fetches the server's current list.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import java.net.URL
import java.util.Date

internal class ReadingListSyncNetworking(
    private val url: URL,
    private val downloadFactory: UrlDownloadFactory,
    tokenProvider: TokenProvider,
    private val tokenProviderRequestTrigger: TokenProvider.TokenRequestTrigger,
    downloadQueue: IUrlDownloadQueue,
    gson: Gson,
) {

    /**
     * newBuilder copies the injected Gson, so the adapters registered here stay local to this
     * class.
     */
    private val gson: Gson =
        gson.newBuilder().apply {
            registerTypeAdapter(ReadingListEdit.NewState::class.java, NewStateParser())
            registerTypeAdapter(java.util.Date::class.java, ReadingListSyncDateSerializer())
            registerTypeAdapter(java.util.Date::class.java, ReadingListSyncDateDeserializerFactory.create())
        }.create()
    private val tokenProviderDownload = TokenProviderDownload(
        tokenProvider,
        downloadQueue,
    )

    /**
     * If parsing the response throws, RxJava's map turns that into an error of the returned
     * Single.
     */
    fun update(identifiedEdits: List<IdentifiedReadingListEdit>): Single<ReadingListResponse> =
        tokenProviderDownload.perform(
            {
                downloadFactory.downloadToMemory(url).apply {
                    // POST is used only when there is something to send; for example, an empty
                    // list gives a GET with no body.
                    requestMethod = if (identifiedEdits.isNotEmpty()) {
                        URLDownload.RequestMethod.POST
                    } else {
                        URLDownload.RequestMethod.GET
                    }
                    contentType = "application/json"

                    if (identifiedEdits.isNotEmpty()) {
                        // Only the bare edits are sent, without their identifiers, and they are
                        // stamped with the current time.
                        val edits = ReadingListEdits(identifiedEdits.map { it.edit }, Date())
                        // If serialization throws, the exception is logged and the request still
                        // goes out, with no body.
                        val editsJson = try {
                            gson.toJson(edits)
                        } catch (e: Exception) {
                            Log.warn(e)
                            null
                        }
                        if (editsJson != null) {
                            bytesToUpload = editsJson.toByteArray()
                        }
                    }
                }
            },
            tokenProviderRequestTrigger,
        ).map { download: URLDownload -> gson.fromJson(download.responseAsUTF8String, ReadingListResponse::class.java) }
}
