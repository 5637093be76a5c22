/*
 * Filters a flow of library loading events. It forwards to the downstream collector only those
 * events whose entry belongs to the given metadata or to the fragment's current podcast series.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.Metadata
import kotlinx.coroutines.flow.FlowCollector

class MetadataLoadingEventFilter<T>(
    private val flowCollector: FlowCollector<T>,
    private val metadata: Metadata,
    private val bookDetailsFragment: BookDetailsFragment,
) : FlowCollector<BookLibraryEntry.LoadingEvent> {
    override suspend fun emit(value: BookLibraryEntry.LoadingEvent) {
        // The podcast check runs only when the guid is missing from metadata.guids(). With no
        // podcastSeries, the right-hand side is null. Events that fail both tests are dropped
        // silently.
        if (value.bookLibraryEntry.guid in metadata.guids() ||
            value.bookLibraryEntry.guid == bookDetailsFragment.podcastSeries?.guid
        ) {
            // The cast to T is erased at runtime, so the downstream collector is the first place a
            // type mismatch could surface.
            @Suppress("UNCHECKED_CAST")
            flowCollector.emit(value as T)
        }
    }
}
