/*
 * Serves book metadata from a cache of one JSON file per guid, and downloads from the network the
 * guids the cache lacks, or all requested guids when the network is preferred. Each public call is
 * an Rx chain: disk reads and post-download work run on the background scheduler, and results are
 * delivered on the main scheduler. Cache reads go through loadMetadataFromDisk, and downloads are
 * done by a BookMultiMetadataDownload that is given metadataFile as its file provider. A cached
 * book that lists other formats is merged with them into a CombinedBookMetadata made of one audio
 * item and one text item.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.booklibraryui.feed.RecommendationsSerializer
import fi.selbenix.booklibraryui.feed.SourcePreference
import fi.selbenix.booklibraryui.library.metadataWithOtherFormats
import fi.selbenix.common.DateSerializer
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.net.URL
import java.util.Date
import java.util.concurrent.Executor

public class BookMetadataProvider(
    private val prefixUrl: URL,
    private val cacheDir: File,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val downloadQueue: IUrlDownloadQueue,
    private val networkStateProvider: NetworkStateProvider,
) {
    /**
     * The cache directory is created on the background executor rather than in the constructor, so
     * building the provider does no file I/O itself.
     */
    init {
        backgroundExecutor.execute {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
        }
    }

    /**
     * Used only by remoteMetadata to build downloads over the shared download queue.
     */
    private val urlSingleFactory = UrlSingleFactory.make(downloadQueue)

    /**
     * Both schedulers wrap the injected executors: background for disk and parsing work, main for
     * handing results to callers.
     */
    private val backgroundScheduler = Schedulers.from(backgroundExecutor)
    private val mainScheduler = Schedulers.from(mainExecutor)

    /**
     * One configuration serves cache decoding and the downloads, which are handed the same
     * instance.
     */
    private val jsonSerialization = JsonSerialization.create {
        contextual(Date::class, DateSerializer())
        contextual(RecommendationsRequests::class, RecommendationsSerializer)
        contextual(Metadata::class, MetadataSerializer)
    }

    // Returns cached metadata, fetching the items missing from the cache from the network.
    fun anySourceMetadata(guid: Guid): Single<Optional<Metadata>> {
        // If the merged list is empty, first() throws; onErrorReturn turns that, and any other
        // failure, into Optional(null). For example, an uncached guid while offline gives an empty
        // MultiMetadataResult, so the caller gets Optional(null).
        return anySourceMetadata(listOf(guid))
            .map { result ->
                val metadata = result
                    .items
                    .values
                    .mergeMetadataToList()
                    .first()

                Optional(metadata)
            }
            .onErrorReturn { Optional(null) }
            .observeOn(mainScheduler)
    }

    // Tries to return cached item. If there's no cached content, returns a value with null metadata.
    fun localMetadata(guid: Guid): Single<Optional<Metadata>> {
        // Never touches the network; printErrors = false means a failed combine still yields the
        // single cached item instead of null.
        return Single
            .just(guid)
            .observeOn(backgroundScheduler)
            .map { Optional(loadCombinedMetadataFromDisk(guid, printErrors = false)) }
            .observeOn(mainScheduler)
    }

    /**
     * Emits up to two results: the DISK one first, whose metadata may be null, then the NETWORK
     * one, followed by completion. A network failure ends the stream with onError after the disk
     * emission. A PublishSubject does not replay, so only values emitted after the caller
     * subscribes reach it.
     */
    fun localAndRemoteMetadata(guid: Guid): Observable<MetadataResult> {
        val subject = PublishSubject.create<MetadataResult>()
        Single
            .just(Unit)
            .observeOn(backgroundScheduler)
            .map { Optional(loadCombinedMetadataFromDisk(guid, printErrors = true)) }
            .observeOn(mainScheduler)
            .map {
                // Emitted as a side effect on the main scheduler; the value passes through
                // unchanged to start the network step.
                subject.onNext(MetadataResult(it.value, ResultSource.DISK))
                return@map it
            }
            .observeOn(backgroundScheduler)
            .flatMap {
                // Forces the network, so a remote failure is thrown by metadata() and reaches
                // onError instead of being swallowed.
                metadata(
                    listOf(guid),
                    sourcePreference = SourcePreference.NETWORK,
                )
            }
            .map { result ->
                Optional(
                    result
                        .items
                        .values
                        .mergeMetadataToList()
                        .firstOrNull()
                )
            }
            .observeOn(mainScheduler)
            .subscribeBy(
                onError = { error -> subject.onError(error) },
                onSuccess = { result ->
                    subject.onNext(MetadataResult(result.value, ResultSource.NETWORK))
                    subject.onComplete()
                }
            )

        return subject
    }

    /**
     * With NETWORK, a remote Failure is rethrown as the Single's error; with LOCAL, cached items
     * are used and only missing guids are downloaded.
     */
    fun metadata(
        guids: Collection<Guid>,
        sourcePreference: SourcePreference = SourcePreference.LOCAL,
    ): Single<MultiMetadataResult> {
        return Single.just(Unit)
            .flatMap {
                Log.debug { "$sourcePreference, guid count: ${guids.size}" }
                return@flatMap when (sourcePreference) {
                    SourcePreference.NETWORK -> remoteMetadata(guids)
                        .map { result ->
                            return@map when (result) {
                                is RemoteMetadataResult.Success -> MultiMetadataResult(
                                    result.downloadResult.items,
                                    result.downloadResult.notFound,
                                )
                                is RemoteMetadataResult.Failure -> throw result.error
                            }
                        }
                    SourcePreference.LOCAL -> anySourceMetadata(guids)
                }
            }
            .observeOn(mainScheduler)
    }

    /**
     * Remote failure here degrades to the cached items alone, with no notFound list. Example:
     * guids {a, b, c} with only a cached gives missing {b, c}; on success, the result holds a plus
     * the downloaded items.
     */
    private fun anySourceMetadata(guids: Collection<Guid>): Single<MultiMetadataResult> {
        return Single.just(Unit)
            .flatMap { localMetadata(guids) }
            .flatMap {
                // The cached map may also hold other-format guids that were not requested; these
                // simply do not affect the subtraction.
                val missing = guids - it.keys
                Log.debug {"got ${it.keys.size} local items, ${missing.size} remaining"}

                if (missing.isNotEmpty()) {
                    return@flatMap remoteMetadata(missing)
                        .map { result ->
                            when (result) {
                                is RemoteMetadataResult.Success -> MultiMetadataResult(
                                    it + result.downloadResult.items,
                                    result.downloadResult.notFound,
                                )
                                is RemoteMetadataResult.Failure -> MultiMetadataResult(it)
                            }
                        }
                } else {
                    // Everything was cached, so no network request is made.
                    return@flatMap Single.just(MultiMetadataResult(it))
                }
            }
    }

    // Loads the cached metadata of the given items and their other formats, keyed by guid.
    private fun localMetadata(guids: Collection<Guid>): Single<Map<Guid, Metadata>> {
        // associateBy keeps the last item when two share a guid.
        return Single.just(Unit)
            .observeOn(backgroundScheduler)
            .map {
                metadataWithOtherFormats(guids) { loadMetadataFromDisk(it) }
                    .associateBy { it.guid }
            }
    }

    /**
     * The same path is used for loading, removal and the download's file provider, so all three
     * agree on where a guid's cache lives.
     */
    private fun metadataFile(guid: Guid): File {
        return File(cacheDir, "$guid.json")
    }

    /**
     * Fire-and-forget on the background executor; the result of delete() is ignored, so guids with
     * no file are silently skipped.
     */
    fun removeCachedMetadata(guids: Collection<Guid>) {
        backgroundExecutor.execute {
            for (guid in guids) {
                metadataFile(guid).delete()
            }
        }
    }

    /**
     * Returns null only when the guid has no readable cache file; non-book items and books without
     * other formats are returned as they are.
     */
    private fun loadCombinedMetadataFromDisk(guid: Guid, printErrors: Boolean): Metadata? {
        val guidMetadata = loadMetadataFromDisk(guid)
            ?: return null

        if (guidMetadata !is BookMetadata) {
            return guidMetadata
        }

        if (!guidMetadata.hasOtherFormats) {
            return guidMetadata
        }

        val allGuids = guidMetadata.otherFormatGuids

        // Get all items from disk
        val otherFormatMetadata = allGuids
            .mapNotNull {
                // Other formats missing from disk are skipped; a non-book item is logged and
                // skipped.
                loadMetadataFromDisk(it).let { metadata ->
                    if (metadata == null) {
                        return@mapNotNull null
                    } else {
                        (metadata as? BookMetadata) ?: run {
                            Log.warn { "Unexpected metadata: $metadata" }
                            return@mapNotNull null
                        }
                    }
                }
            }
        // Add the "current" item. This is not included in other formats
        val combinedMetadata = setOf(guidMetadata) + otherFormatMetadata

        // Combining fails when no item has audio or when no item's text type is in
        // Metadata.textPriority; first() throwing is caught here too. On failure, printErrors =
        // true gives null and printErrors = false gives the single uncombined item.
        return runCatching {
            val audio = combinedMetadata.first { it.hasAudio }
            // The first type in textPriority that any item has wins; with a priority of [X, Y] and
            // only a Y item present, the Y item is chosen. The fallback item is only reached when
            // no type matched, so the check below rejects it. The audio item and the text item may
            // be the same object.
            val textFormat = Metadata.textPriority
                .mapNotNull { type -> combinedMetadata.firstOrNull { it.textType == type } }
                .firstOrNull() ?: combinedMetadata.first()
            if (Metadata.textPriority.none { textFormat.textType == it }) {
                throw Exception("No text format found")
            }

            CombinedBookMetadata(audio, textFormat)
        }.getOrNull() ?: if (printErrors) null else guidMetadata
    }

    /**
     * Gives null both when no cached string is found and when decoding fails; decode errors are
     * logged, not thrown.
     */
    private fun loadMetadataFromDisk(guid: Guid): Metadata? {
        val json = Helpers.loadStringFromDisk(metadataFile(guid))
            ?: return null

        return try {
            jsonSerialization.decodeFromString(MetadataSerializer, json)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
    }

    /**
     * Never emits an error: every failure is wrapped as Failure. The connectivity check runs at
     * call time and before the empty check, so empty guids while offline still give a Failure.
     */
    private fun remoteMetadata(guids: Collection<Guid>): Single<RemoteMetadataResult> {
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            return Single.just(RemoteMetadataResult.Failure(Exception("no internet connection")))
        }

        if (guids.isEmpty()) {
            return Single.just(RemoteMetadataResult.Success(MultiMetadataDownloadResult.empty()))
        }

        return Single
            .just(Unit)
            .flatMap {
                // Inside flatMap, so the download is built only when the chain is subscribed.
                BookMultiMetadataDownload(
                    urlSingleFactory = urlSingleFactory,
                    prefixUrl = prefixUrl,
                    guids = guids,
                    jsonSerialization = jsonSerialization,
                    metadataFileProvider = ::metadataFile,
                ).download()
            }
            .observeOn(backgroundScheduler)
            .map<RemoteMetadataResult> { result -> RemoteMetadataResult.Success(result) }
            .onErrorReturn { error -> RemoteMetadataResult.Failure(error) }
    }
}
