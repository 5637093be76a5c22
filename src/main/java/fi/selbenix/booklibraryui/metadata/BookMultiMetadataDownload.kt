/*
 * Fetches metadata for a set of Guids in one POST to the metadata endpoint under prefixUrl. It
 * then decodes the response's books, albums, playlists and podcast_episodes arrays into Metadata
 * objects keyed by guid. While parsing, each decoded entry's raw JSON is written to the file that
 * metadataFileProvider gives for its guid. The not_found array comes back as Guids. Parsing and
 * disk writes run on the io scheduler, and the result is delivered on the UI scheduler.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import org.json.JSONArray
import org.json.JSONObject

class BookMultiMetadataDownload(
    private val urlSingleFactory: UrlSingleFactory,
    private val prefixUrl: URL,
    private val guids: Collection<Guid>,
    private val jsonSerialization: Json,
    private val metadataFileProvider: (Guid) -> File,
) {
    /**
     * Resolved once at construction by appending the path segment metadata to prefixUrl, so a
     * prefix ending in /api becomes .../api/metadata.
     */
    val url: URL = URL(prefixUrl.toAndroidUri().buildUpon().appendPath("metadata").build().toString())

    /**
     * Nothing is sent until the returned Single is subscribed; a bad status or any JSON or
     * decoding failure reaches the subscriber as an error.
     */
    fun download(): Single<MultiMetadataDownloadResult> {
        val request = MultiMetadataDownloadRequest(guids)
        val requestData = jsonSerialization.encodeToString(MultiMetadataDownloadRequest.serializer(), request).toByteArray()
        val downloadRequest = urlSingleFactory.makeMemorySingle(
            UrlDownloadRequest(
                url = url,
                method = URLDownload.RequestMethod.POST,
                timeoutInMilliseconds = 60000,
                contentType = ContentType.JSON,
                bytesToUpload = requestData
            )
        ).map { response ->
            if (response.statusCode !in 200..299) {
                // A status outside 200..299, for example 404, fails the Single here, so no parsing
                // or file writes happen.
                throw Exception("invalid status code: ${response.statusCode}")
            }
            // The body is decoded as UTF-8 before the switch to the io scheduler, so the heavier
            // parsing and saving below run on io.
            response.bytes.toString(Charsets.UTF_8)
        }.observeOn(Schedulers.io()).map { responseString ->
            parseMultiMetadataResponse(responseString)
        }.observeOn(UiScheduler.scheduler)
        return downloadRequest
    }

    @Suppress("EXPERIMENTAL_API_USAGE")
    private fun parseMultiMetadataResponse(responseString: String): MultiMetadataDownloadResult {
        // Every key read below must be present, since getJSONObject and getJSONArray throw on a
        // missing key; a response without not_found fails the whole download even after earlier
        // arrays were saved to disk.
        val jsonResponse = JSONObject(responseString).getJSONObject("data")

        val books = jsonResponse.getJSONArray("books")
        // Albums and playlists decode with the same BookMetadata type as books; only podcast
        // episodes use PodcastEpisode.
        val parsedBooks = books.processAndSaveJsonMetadataList<BookMetadata>()

        val albums = jsonResponse.getJSONArray("albums")
        val parsedAlbums = albums.processAndSaveJsonMetadataList<BookMetadata>()

        val playlists = jsonResponse.getJSONArray("playlists")
        val parsedPlaylists = playlists.processAndSaveJsonMetadataList<BookMetadata>()

        val podcastEpisodes = jsonResponse.getJSONArray("podcast_episodes")
        val parsedPodcastEpisodes = podcastEpisodes.processAndSaveJsonMetadataList<PodcastEpisode>()

        val metadatas: List<Metadata> = parsedBooks + parsedAlbums + parsedPlaylists + parsedPodcastEpisodes
        // associateBy keeps the last entry for a repeated guid, so a guid present in both books
        // and podcast_episodes maps to the podcast episode.
        val mappedMetadatas = metadatas.associateBy { it.guid }

        val notFound = jsonResponse.getJSONArray("not_found")
        val notFoundGuids = notFound.guids()

        return MultiMetadataDownloadResult(mappedMetadatas, notFoundGuids)
    }

    /**
     * Entries for which Guid.newGuid returns null are skipped rather than failing the parse.
     */
    private fun JSONArray.guids(): Collection<Guid> {
        return buildList<Guid> {
            for (i in 0 until this@guids.length()) {
                val guid = this@guids.getString(i)
                val parsedGuid = Guid.newGuid(guid)
                if (parsedGuid != null) {
                    this.add(parsedGuid)
                }
            }
        }
    }

    /**
     * Decodes each object with the serializer for T in array order; T must be reified so
     * serializer<T>() resolves at each call site.
     */
    @Suppress("EXPERIMENTAL_API_USAGE")
    private inline fun <reified T : Metadata> JSONArray.processAndSaveJsonMetadataList(): Collection<T> {
        return buildList<T> {
            for (i in 0 until this@processAndSaveJsonMetadataList.length()) {
                val jsonString = this@processAndSaveJsonMetadataList.getJSONObject(i).toString()
                val metadata = jsonSerialization.decodeFromString(jsonSerialization.serializersModule.serializer<T>(), jsonString)
                this.add(metadata)
                // Saving follows decoding, so an entry that fails to decode is not written, but
                // the entries before it in the array are already on disk.
                Helpers.saveStringToDisk(metadataFileProvider(metadata.guid), jsonString)
            }
        }
    }
}
