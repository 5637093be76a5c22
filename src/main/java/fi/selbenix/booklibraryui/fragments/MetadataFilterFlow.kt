/*
 * A Flow that wraps every collector in a MetadataFilterCollector built from the given metadata and
 * fragment, then collects the upstream flow into that wrapper.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.metadata.Metadata
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MetadataFilterFlow(val upstream: Flow<*>, val metadata: Metadata, val fragment: BookDetailsFragment) : Flow<Any> {
    override suspend fun collect(collector: FlowCollector<Any>) {
        val downstream = MetadataFilterCollector(collector, metadata, fragment)
        upstream.collect(downstream)
    }
}
