/*
 * Builds a RelatedViewModel of titled book rows from the members of Related compositions, filling
 * rows that need recommendations either from an on-disk cache or from a network fetch that first
 * rewrites that cache. Each guid has its own cache directory holding a JSON file and an etag file
 * per recommendations request, both named by the SHA-256 hash of the request body. Disk reads and
 * writes are observed on the background executor, while the recommendations fetch and view-model
 * assembly are observed on the main executor. removeCachedItems removes a guid's whole directory.
 */
package fi.selbenix.booklibraryui

import com.google.gson.Gson
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.RecommendationsDeserializer
import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.booklibraryui.metadata.Related
import fi.selbenix.booklibraryui.metadata.RelatedBookList
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.recommendations.Recommendations
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.extensions.flatten
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.unsafeCast
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Executor

internal class RelatedItemsProcessor(
    private val recommendationsFetch: CompositionRecommendationsFetch,
    private val contentProvider: AppContentProvider,
    private val cacheDir: File,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
) {
    /**
     * Default Gson extended with RecommendationsDeserializer for RecommendationsRequests; the same
     * instance writes and reads the cache files.
     */
    private val gson: Gson

    init {
        // Creating the cache root is queued on the background executor instead of running on the
        // constructing thread.
        backgroundExecutor.execute { this.cacheDir.mkdirs() }

        val gsonBuilder = GsonProvider.defaultGson.newBuilder()
        gsonBuilder.registerTypeAdapter(RecommendationsRequests::class.java, RecommendationsDeserializer())

        gson = gsonBuilder.create()
    }

    /**
     * Runs asynchronously and gives no completion signal; each guid's directory goes with every
     * recommendation and etag file in it.
     */
    fun removeCachedItems(guids: Collection<Guid>) {
        backgroundExecutor.execute {
            for (guid in guids) {
                Helpers.deleteDirectory(bookDir(guid))
            }
        }
    }

    /**
     * Members from all Related entries are pooled; with none the result is an error. DISK reads
     * only cached recommendations, while NETWORK fetches, saves and then rereads them, one load
     * per guid, with the per-guid maps flattened into one.
     */
    fun process(
        guids: Collection<Guid>,
        related: Collection<Related>,
        recommendationsSource: RecommendationsSource,
    ): Single<RelatedViewModel> {
        val members = mutableListOf<CompositionMember>()
        for (elem in related) {
            members.addAll(elem.members ?: emptyList())
        }

        if (members.isEmpty()) {
            return Single.error(Exception("cannot create view model"))
        }

        // The per-Related book-list maps are combined into one name-keyed map that createViewModel
        // looks up by bookListName.
        val bookLists = related.map(Related::bookLists).flatten()

        return when (recommendationsSource) {
            RecommendationsSource.DISK -> {
                val loads = guids.map { guid -> loadCachedRecommendations(guid, members) }
                Single.zip(loads) { results ->
                    results.map { result ->
                        result.unsafeCast<Map<CompositionMember, List<Recommendations>>>()
                    }.flatten()
                }
                    .observeOn(Schedulers.from(mainExecutor))
                    .flatMap { createViewModel(members, bookLists, it) }
            }
            RecommendationsSource.NETWORK -> {
                val fetches = guids.map { guid -> fetchAndSaveRecommendations(guid, members) }
                Single.zip(fetches) { results ->
                    results.map { result ->
                        result.unsafeCast<Map<CompositionMember, List<Recommendations>>>()
                    }.flatten()
                }
                    .observeOn(Schedulers.from(mainExecutor))
                    .materialize()
                    .flatMap {
                        it.error?.let(Log::error)
                        createViewModel(members, bookLists, it.value)
                    }
            }
        }
    }

    /**
     * Only HORIZONTAL members or members with recommendations produce rows, in member order. A
     * recommendations member adds one row per Recommendations entry cached for it; any other
     * HORIZONTAL member adds its named book list. A missing map, entry or list adds nothing.
     */
    private fun createViewModel(
        members: List<CompositionMember>,
        bookLists: Map<String, RelatedBookList>,
        recommendations: Map<CompositionMember, List<Recommendations>>? = null
    ): Single<RelatedViewModel> {
        return Single.just(members).map { viewEntities ->
            viewEntities
                .fold(mutableListOf<Pair<String, List<Guid>>>()) { acc, member ->
                    val itemPairs =
                        if (member.style == CompositionMember.Style.HORIZONTAL || member.hasRecommendations) {
                            if (member.hasRecommendations) {
                                recommendations
                                    ?.get(member)
                                    ?.map { recom ->
                                        Pair(recom.title, recom.recommendations)
                                    }
                            } else {
                                val bookListName = member.bookListName
                                if (bookListName != null) {
                                    bookLists[bookListName]?.let { bookList ->
                                        listOf(
                                            Pair<String, List<Guid>>(
                                                bookList.displayName,
                                                bookList.books
                                            )
                                        )
                                    }
                                } else {
                                    null
                                }
                            }
                        } else {
                            null
                        }

                    acc += (itemPairs ?: emptyList())
                    acc
                }
        }
        .flatMap{
            // No rows means no metadata lookups, so an empty item list is emitted directly instead
            // of zipping.
            if (it.isEmpty()) {
                Single.just<List<RelatedViewModel.Item>>(emptyList())
            } else {
                val items = it.map { pair ->
                    item(pair.first, pair.second)
                }
                Single.zip(items) { results ->
                    results.map { result -> result.unsafeCast<RelatedViewModel.Item>() }
                }
            }
        }
        .map {
            // Rows whose merged metadata list is empty are dropped, and distinctBy keeps only the
            // first row per display name; for example two members whose lists are both titled
            // "New" yield a single "New" row.
            RelatedViewModel(
                it.filter { item -> item.books.isNotEmpty() }
                    .distinctBy(RelatedViewModel.Item::displayName)
            )
        }
    }

    /**
     * Starting from Single.just(Unit) defers the itemMetadata call until subscription, then the
     * metadata is merged into the row's list.
     */
    private fun item(displayName: String, books: List<Guid>): Single<RelatedViewModel.Item> {
        return Single.just(Unit)
            .flatMap { contentProvider.itemMetadata(books) }
            .map { mergeMetadataToList(it) }
            .map { items ->
                RelatedViewModel.Item(displayName, items)
            }
    }

    /*
    Caching logic
     */

    private fun fetchAndSaveRecommendations(
        guid: Guid,
        members: List<CompositionMember>
    ): Single<Map<CompositionMember, List<Recommendations>>> {
        // Only members with recommendations are fetched. The returned map comes from rereading the
        // cache after saving, so an entry whose download did not succeed falls back to whatever
        // was cached before.
        val recommendationsMembers = members.filter(CompositionMember::hasRecommendations)
        return loadEtags(guid, recommendationsMembers)
            .observeOn(Schedulers.from(mainExecutor))
            .flatMap {
                // Cached etags go along with the request, and the fetch is started from the main
                // executor.
                recommendationsFetch.fetchRecommendations(recommendationsMembers, it)
            }
            .observeOn(Schedulers.from(backgroundExecutor))
            .map {
                for (entry in it) {
                    val recommendations = entry.key.getRecommendations() ?: continue
                    val value = entry.value

                    // Only SUCCESS results are written; other outcomes leave the existing cache
                    // and etag files untouched.
                    if (value.etagResult != EtagDownload.Result.SUCCESS) {
                        continue
                    }

                    try {
                        // Cache result
                        val serializedJson = gson.toJson(CachedRecommendations(value.recommendations))
                        Helpers.saveStringToDisk(recommendationsFile(guid, recommendations), serializedJson)

                        // Cache etag
                        val etagFile = recommendationsEtagFile(guid, recommendations)
                        val etag = value.etag
                        if (etag != null) {
                            Helpers.saveStringToDisk(etagFile, etag)
                        } else {
                            // With no etag returned, the old etag file is removed so the next
                            // request does not send an etag that no longer matches the cached
                            // JSON.
                            etagFile.delete()
                        }
                    } catch (e: Exception) {
                        // A failed write is logged and the loop continues with the remaining
                        // entries.
                        Log.warn(e)
                    }
                }

                it.mapValues { res -> res.value.recommendations }
            }
            .flatMap { loadCachedRecommendations(guid, recommendationsMembers) }
    }

    /**
     * Each member starts with an empty etag, replaced by the file contents when present; blank
     * values are then filtered out, so the map holds only members with a usable etag.
     */
    private fun loadEtags(guid: Guid, members: List<CompositionMember>): Single<Map<CompositionMember, String>> {
        return Single.just(members)
            .observeOn(Schedulers.from(backgroundExecutor))
            .map {
                it.associate { member ->
                    var etag = ""
                    val recommendations = member.getRecommendations()

                    if (recommendations != null) {
                        val etagFile = recommendationsEtagFile(guid, recommendations)
                        val loadedEtag = Helpers.loadStringFromDisk(etagFile)
                        if (loadedEtag != null) {
                            etag = loadedEtag
                        }
                    }

                    Pair(member, etag)
                }.filterValues(String::isNotBlank)
            }
    }

    /**
     * Only members with recommendations are considered. A missing request, a missing file or JSON
     * that fails to parse each yields an empty list, and empty lists are filtered out, so absent
     * members mean no usable cache.
     */
    private fun loadCachedRecommendations(guid: Guid, viewEntities: List<CompositionMember>): Single<Map<CompositionMember, List<Recommendations>>> {

        return Single.just(viewEntities)
            .observeOn(Schedulers.from(backgroundExecutor))
            .map { members ->
                val withRecomendations = members.filter(CompositionMember::hasRecommendations)

                withRecomendations.associate { member ->
                    val recommendations = member.getRecommendations() ?: return@associate Pair(member, emptyList())

                    val json = Helpers.loadStringFromDisk(recommendationsFile(guid, recommendations))
                        ?: return@associate Pair(member, emptyList())

                    val cachedRecommendations = try {
                        gson.fromJson(json, CachedRecommendations::class.java)
                    } catch (e: Exception) {
                        Log.warn(e)
                        return@associate Pair(member, emptyList())
                    }
                    Pair(member, cachedRecommendations.recommendations)
                }.filterValues(List<Recommendations>::isNotEmpty)
            }
    }

    /**
     * Cache directory named by the guid's string form under cacheDir.
     */
    private fun bookDir(guid: Guid): File {
        return File(cacheDir, guid.toString())
    }

    /**
     * Two requests with identical bodies hash to the same name and therefore share one cache file.
     */
    private fun recommendationsFile(guid: Guid, requestsParams: RecommendationsRequests): File {
        return File(bookDir(guid), "rec-" + Helpers.sha256Hash(requestsParams.body))
    }

    /**
     * The "rec-etag-" prefix keeps the etag file apart from the JSON file for the same body hash.
     */
    private fun recommendationsEtagFile(guid: Guid, requestsParams: RecommendationsRequests): File {
        return File(bookDir(guid), "rec-etag-" + Helpers.sha256Hash(requestsParams.body))
    }
}
