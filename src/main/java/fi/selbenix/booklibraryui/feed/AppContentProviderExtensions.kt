/*
 * Fetches metadata for one guid through the list-based itemMetadata, merging the results and
 * keeping the first entry.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.common.Guid
import io.reactivex.Single

fun AppContentProvider.singleItemMetadata(
        guid: Guid,
        sourcePreference: SourcePreference = SourcePreference.LOCAL
): Single<Metadata> =
        itemMetadata(
                guids = listOf(guid),
                sourcePreference = sourcePreference
        ).map {
            mergeMetadataToList(it)
        }.map {
            // An empty merged list makes first() throw, and the Single reports that as an error.
            it.first()
        }
