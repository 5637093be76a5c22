/*
 * Loads named composition models either from JSON files cached on disk or from the network, and
 * shares requests that are still in flight. composition() tries the preferred source first and
 * falls back to the other one when the first yields no model. The local path checks the in-memory
 * compositions map and then the disk file. The remote path runs an ETag download into a temp file,
 * renames it over the cache file and then reads that file back from disk. Each name's ETag is
 * stored in SharedPreferences and is reported only while its cache file exists.
 */
package fi.selbenix.booklibraryui.feed

import android.content.SharedPreferences
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.unsafeCast
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.serialization.json.Json
import java.io.File
import java.net.URL

class CompositionProvider(
    private val compositionDir: File,
    private val prefixUrl: URL,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider,
    private val jsonSerialization: Json,
) {
    /**
     * Pending composition() chains keyed by name; each entry is removed in doFinally.
     */
    private val requests: MutableMap<String, Single<CompositionModel>> = mutableMapOf()
    /**
     * Pending download-and-read chains keyed by name, so concurrent remote requests for one name
     * share a single download.
     */
    private val networkRequests: MutableMap<String, Single<Optional<CompositionModel>>> = mutableMapOf()
    /**
     * In-memory models that readComposition fills when cache is true; no shown code removes
     * entries.
     */
    private val compositions: MutableMap<String, CompositionModel> = mutableMapOf()

    fun categoriesComposition(): Single<CompositionModel> {
        return composition("_categories")
    }

    /**
     * After removal the download delegate reports a null etag for this name.
     */
    fun clearEtag(compositionName: String) {
        preferences.edit().also {
            it.remove(preferencesKey(compositionName))
        }.apply()
    }

    fun composition(
        name: String,
        sourcePreference: SourcePreference = SourcePreference.LOCAL,
        cache: Boolean = true,
    ): Single<CompositionModel> {
        // Only LOCAL callers reuse a pending request; a NETWORK call always builds a new chain and
        // replaces the map entry.
        if (requests[name] != null && sourcePreference == SourcePreference.LOCAL) {
            return requests[name]!!
        }

        // cache() lets every subscriber share one execution, and doFinally (placed after cache)
        // runs as each subscriber finishes or is disposed.
        requests[name] = Single.just(name)
            .flatMap { compositionName ->
                when (sourcePreference) {
                    SourcePreference.NETWORK -> remoteComposition(compositionName, cache)
                    SourcePreference.LOCAL -> localComposition(compositionName, cache)
                }
            }.flatMap { optionalModel ->
                optionalModel.value?.let {
                    Single.just(it)
                } ?: run {
                    // Falls back to the other source when the preferred one has no composition
                    when (sourcePreference) {
                        SourcePreference.NETWORK -> localComposition(name, cache)
                        SourcePreference.LOCAL -> remoteComposition(name, cache)
                    }.map {
                        // The fallback source also being empty turns the result into an error.
                        it.value ?: throw Exception("could not get composition")
                    }
                }
            }.observeOn(UiScheduler.scheduler)
            .cache()
            .doFinally {
                requests.remove(name)
            }

        return requests[name]!!
    }

    fun fetchCompositions(compositionNames: Collection<String>): Single<out Collection<CompositionModel>> {
        if (compositionNames.isEmpty()) {
            // Single.zip over no sources would not emit an empty list, so the empty case is
            // answered directly.
            return Single.just(emptyList<CompositionModel>()).observeOn(UiScheduler.scheduler)
        }
        // zip hands back untyped results in the same order as compositionNames.
        return Single.zip(compositionNames.map {
            composition(it, SourcePreference.NETWORK)
        }) { results ->
            results.map { it.unsafeCast<CompositionModel>() }
        }.observeOn(UiScheduler.scheduler)
    }

    private fun compositionFile(name: String, temp: Boolean = false): File {
        // For example, "_categories" gives "_categories.json", or "_categories.json.temp" when
        // temp is true.
        return File(compositionDir, "$name.json${if (temp) ".temp" else ""}")
    }

    /**
     * The name plus ".json" is appended as a final path segment of prefixUrl, e.g.
     * "<prefix>/_categories.json".
     */
    private fun compositionUrl(name: String): URL {
        return URL(
            prefixUrl.toAndroidUri().buildUpon()
                .appendPath("$name.json").build().toString()
        )
    }

    private fun createDownload(name: String) = Single.create<EtagDownload.Result> { emitter ->
        val tempFile = compositionFile(name, temp = true)
        val cacheFile = compositionFile(name)
        EtagDownload(
            download = downloadFactory.downloadToFile(compositionUrl(name), tempFile),
            downloadQueue = downloadQueue,
        ).download(object : EtagDownload.Delegate {
            // Reporting no etag when the cache file is missing avoids a not-modified reply that
            // would leave nothing on disk to read.
            override var etag: String?
                get() = if (cacheFile.exists()) preferences.getString(
                    preferencesKey(name), null
                ) else null
                set(etag) {
                    preferences.edit().also {
                        it.putString(preferencesKey(name), etag)
                    }.apply()
                }

            override fun onDownloadCompleted(
                download: URLDownload,
                result: EtagDownload.Result,
            ) {
                // Only SUCCESS replaces the cache file; every other result leaves the existing
                // file as it is.
                val renameSuccess =
                    if (result == EtagDownload.Result.SUCCESS) tempFile.renameTo(cacheFile) else true

                val downloadResult = if (renameSuccess) {
                    result
                } else {
                    // A failed rename drops the stored etag, so it no longer stands for a file
                    // that was never updated, and the result becomes FAILED.
                    preferences.edit().also {
                        it.remove(preferencesKey(name))
                    }.apply()
                    EtagDownload.Result.FAILED
                }

                emitter.onSuccessIfNotDisposed(downloadResult)
            }
        })
    }

    private fun localComposition(
        name: String,
        cache: Boolean,
    ): Single<Optional<CompositionModel>> {
        // The in-memory map is read on the UI scheduler; only a miss goes to disk on the io
        // scheduler.
        return Single.just(name).observeOn(UiScheduler.scheduler)
            .map {
                Optional(compositions[it])
            }.observeOn(Schedulers.io())
            .flatMap { optionalModel ->
                optionalModel.value?.let {
                    Single.just(optionalModel)
                } ?: run {
                    readComposition(name, cache)
                }
            }
    }

    private fun preferencesKey(name: String): String {
        // For example, "_categories" gives "composition_store_etag _categories".
        return "composition_store_etag $name"
    }

    private fun readComposition(
        name: String,
        cache: Boolean,
    ): Single<Optional<CompositionModel>> {
        return Single.just(name).observeOn(Schedulers.io())
            .map {
                Optional(readCompositionFromDisk(it))
            }.observeOn(UiScheduler.scheduler)
            .map {
                // The map is written on the UI scheduler, the same scheduler localComposition
                // reads it on; an empty Optional is never stored.
                if (cache) {
                    it.value?.also { model ->
                        compositions[name] = model
                    }
                }
                it
            }
    }

    private fun readCompositionFromDisk(name: String): CompositionModel? {
        // A missing file or JSON that fails to decode yields null, and the decode error is logged.
        return Helpers.loadStringFromDisk(compositionFile(name))?.let {
            try {
                jsonSerialization.decodeFromString(CompositionFeed.serializer(), it)
            } catch (error: Throwable) {
                Log.warn(error)
                null
            }
        }?.data?.also {
            // updateExtraProperties runs on every model loaded from disk before it is returned or
            // cached.
            it.updateExtraProperties()
        }
    }

    private fun remoteComposition(
        name: String,
        cache: Boolean,
    ): Single<Optional<CompositionModel>> {
        // A pending download is reused even if this caller passed a different cache flag.
        if (networkRequests[name] != null) {
            return networkRequests[name]!!
        }

        // When offline, this returns an empty Optional and starts no download, so composition()
        // falls back to local data.
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            return Single.just(Optional(null))
        }

        networkRequests[name] = createDownload(name).flatMap { result ->
            if (result != EtagDownload.Result.FAILED) {
                readComposition(name, cache)
            } else {
                Single.just(Optional<CompositionModel>(null))
            }
        }.cache().doFinally {
            networkRequests.remove(name)
        }

        return networkRequests[name]!!
    }
}
