/*
 * Holds the Metadata found for each Guid alongside the Guids that had none; empty() returns a
 * result with neither.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.Guid

data class MultiMetadataDownloadResult(
    val items: Map<Guid, Metadata>,
    val notFound: Collection<Guid>,
) {
    companion object {
        fun empty(): MultiMetadataDownloadResult {
            return MultiMetadataDownloadResult(items = emptyMap(), notFound = listOf())
        }
    }
}
