/*
 * Forwards only READY values to the wrapped collector and drops the rest;
 * BookLibraryControllerOpenDetailViewFilter wraps each collection in it.
 */
package fi.selbenix.booklibraryui

import kotlinx.coroutines.flow.FlowCollector

class BookLibraryControllerOpenDetailViewFilterCollector(private val collector: FlowCollector<ContentState.State>) : FlowCollector<ContentState.State> {
    override suspend fun emit(value: ContentState.State) {
        if (value == ContentState.State.READY) {
            collector.emit(value)
        }
    }
}
