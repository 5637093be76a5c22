/*
 * Maps each Guid to its Metadata; notFound defaults to an empty list.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.Guid

data class MultiMetadataResult(
    val items: Map<Guid, Metadata>,
    val notFound: Collection<Guid> = emptyList(),
)
