/*
 * Fetches metadata for a list of guids by source preference, and publishes guids found
 * unavailable.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import io.reactivex.Observable
import io.reactivex.Single

interface MetadataProvider {
    val unavailableGuids: Observable<Collection<Guid>>

    fun metadata(list: List<Guid>, sourcePreference: SourcePreference): Single<List<Metadata>>
}
