package fi.selbenix.booklibraryui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Only emit when the contentState of the booklibrary is `READY`
 */
class BookLibraryControllerOpenDetailViewFilter(private val upstream: Flow<ContentState.State>) : Flow<ContentState.State> {
    /**
     * Each collect call wraps the given collector and collects upstream again, so no state is
     * shared between collections.
     */
    override suspend fun collect(collector: FlowCollector<ContentState.State>) = upstream.collect(BookLibraryControllerOpenDetailViewFilterCollector(collector))
}
