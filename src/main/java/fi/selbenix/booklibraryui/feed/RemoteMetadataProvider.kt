/*
 * Returns metadata for a list of guids by combining an LRU memory cache with a
 * BookMetadataProvider. A call may reuse a pending request, then takes what it can from the cache
 * and fetches the rest. Fetched items go into the cache, and guids the provider reports as not
 * found are pushed to unavailableGuids.
 */
package fi.selbenix.booklibraryui.feed

import android.util.LruCache
import fi.selbenix.booklibraryui.library.metadataWithOtherFormats
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

internal class RemoteMetadataProvider(private val metadataProvider: BookMetadataProvider) : MetadataProvider {
    /**
     * Pending requests keyed by the exact guid list, so the same ids in a different order get a
     * separate entry.
     */
    private val requests = mutableMapOf<List<Guid>, Single<List<Metadata>>>()
    private val memoryCache = LruCache<Guid, Metadata>(1000)
    private val unavailableGuidsSubject = PublishSubject.create<Collection<Guid>>()

    override fun metadata(guids: List<Guid>, sourcePreference: SourcePreference): Single<List<Metadata>> {
        fun memoryCacheMetadata(guid: Guid): Metadata? =
            memoryCache[guid]

        if (guids.isEmpty()) {
            return Single.just(emptyList())
        }

        val request = requests[guids]
        // Only LOCAL callers reuse a pending request. Other preferences start a new fetch that
        // replaces the map entry.
        if (request != null && sourcePreference == SourcePreference.LOCAL) {
            return request
        }

        val cached: Map<Guid, Metadata> =
            if (sourcePreference == SourcePreference.LOCAL) {
                metadataWithOtherFormats(guids, ::memoryCacheMetadata).associateBy { it.guid }
            } else {
                emptyMap()
            }
        // For example, 5 guids with 3 cached leave 2 to fetch. With a non-LOCAL preference, all 5
        // are fetched.
        val remaining = guids - cached.keys
        Log.debug { "cached metadata: ${cached.keys.size}, remaining to fetch: ${remaining.size}" }

        return metadataProvider.metadata(remaining, sourcePreference).map { result ->
            result.items.values.forEach { memoryCache.put(it.guid, it) }
            val items = cached + result.items
            val notFound = result.notFound

            // Fails only when nothing was found and nothing was reported missing.
            if (items.isEmpty() && notFound.isEmpty()) {
                throw Exception("No metadata available anywhere for requested ids")
            } else if (notFound.isNotEmpty()) {
                unavailableGuidsSubject.onNext(notFound)
            }

            metadataWithOtherFormats(guids) { items[it] }
        }.cache().doFinally {
            requests -= guids
        }.also {
            requests[guids] = it
        }
    }

    override val unavailableGuids: Observable<Collection<Guid>> =
        unavailableGuidsSubject
}
