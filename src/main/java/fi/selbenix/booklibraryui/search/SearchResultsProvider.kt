/*
 * Runs catalogue searches against a configurable endpoint and returns each outcome as a Single of
 * Result. search validates the query, decides whether it is a podcast search, builds the request
 * URL from the current SearchConfig and passes it to performSearch. performSearch downloads the
 * response, decodes the JSON and filters the metadata. Invalid queries return early without a
 * download, and download or decoding failures become Result.Error rather than an error signal. The
 * config and the base URI are mutable state that updateConfig replaces together.
 */
package fi.selbenix.booklibraryui.search

import android.net.Uri
import fi.selbenix.booklibraryui.SearchConfig
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import io.reactivex.Single
import java.net.URL
import kotlinx.serialization.json.Json

class SearchResultsProvider(searchConfig: SearchConfig,
                            downloadQueue: IUrlDownloadQueue,
                            private val jsonSerialization: Json) {

    sealed class Result {
        object InvalidQuery : Result()
        data class Success(val results: List<Metadata>) : Result()
        data class Error(val error: Throwable) : Result()
    }

    private var searchConfig: SearchConfig = searchConfig
    private val urlSingleFactory = UrlSingleFactory.make(downloadQueue)
    private var baseUri: Uri = searchConfig.url.toAndroidUri()

    init {
        updateConfig(searchConfig)
    }

    /**
     * Returns true for an empty filter or one made only of PODCAST, e.g. [PODCAST, PODCAST] gives
     * true and [PODCAST, BOOK] gives false.
     */
    private fun isPodcastSearch(kindFilter: List<MediaKind>): Boolean {
        if (kindFilter.isEmpty()) return true
        for (filter in kindFilter)
            if (filter != MediaKind.PODCAST)
                return false
        return true
    }

    private fun performSearch(url: URL, isPodcastSearch: Boolean): Single<Result> {
        return urlSingleFactory.makeMemorySingle(request = UrlDownloadRequest(url = url))
                .map { download ->
                    val responseString = download.bytes.toString(Charsets.UTF_8)
                    val deserializer = jsonSerialization.decodeFromString(
                        SearchResultsResponse.serializer(), responseString
                    )
                    // filterPodcastAudiobooks takes precedence and drops podcast books whatever
                    // the filter; otherwise a podcast search keeps only podcast entries.
                    // searchConfig is read when the response arrives, so an updateConfig made in
                    // between already applies.
                    val metadataList =
                        // filter out podcast audiobooks when they should always be filtered out
                        if (searchConfig.filterPodcastAudiobooks) {
                            deserializer.results.filter {
                                !(it is BookMetadata && it.isPodcast)
                            }
                        } else {
                            // filter out anything but podcasts
                            if (isPodcastSearch) {
                                deserializer.results.filter {
                                    it.isPodcast
                                }
                            } else {
                                deserializer.results
                            }
                        }
                    // The cast widens the mapped type to Result so that onErrorReturn can supply
                    // an Error.
                    Result.Success(metadataList) as Result
                }.onErrorReturn {
                    Result.Error(it)
                }
    }

    private fun url(query: String, kindFilter: List<MediaKind>, categoryID: String?): URL {
        val builder = baseUri.buildUpon()
        for ((name, value) in searchConfig.defaultParameters) {
            builder.appendQueryParameter(name, value)
        }
        builder.appendQueryParameter(searchConfig.searchTermParameter, query)
        val kindFilterString = kindFilter.joinToString(",") { it.stringValue() }
        val filters = mutableListOf("kind:[$kindFilterString]")
        categoryID?.let {
            filters.add("categories:$it")
        }
        // The filters are joined with &&, e.g. a category of 7 gives kind:[…]&&categories:7;
        // without a category only the kind term is sent.
        builder.appendQueryParameter(searchConfig.filterParameter, filters.joinToString("&&"))
        return URL(builder.build().toString())
    }

    fun search(query: String, kindFilter: List<MediaKind>, categoryID: String?): Single<Result> {
        // Blank or too-short queries return InvalidQuery without any network request, e.g. two
        // characters when the minimum is 3.
        if (query.isBlank() || query.length < searchConfig.minimumQueryLength) {
            return Single.just(Result.InvalidQuery)
        }
        val isPodcastSearch = isPodcastSearch(kindFilter) && !searchConfig.filterPodcastAudiobooks
        // A podcast search asks the server for the BOOK kind and relies on performSearch keeping
        // only podcast results.
        val kindFilterOrDefault = if (isPodcastSearch) listOf(MediaKind.BOOK) else kindFilter
        val url = url(query, kindFilterOrDefault, categoryID)
        return performSearch(url, isPodcastSearch)
    }

    fun updateConfig(searchConfig: SearchConfig) {
        this.searchConfig = searchConfig
        this.baseUri = searchConfig.url.toAndroidUri()
    }
}
