/*
 * Answers downloaded-edition queries from the OnDiskEditionsProvider snapshot. An edition counts
 * only when its issue is ready to be prepared for presentation.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import java.util.UUID

internal class DownloadedEditionsProviderImpl(
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
) : DownloadedEditionsProvider {
    /**
     * An id missing from the snapshot gives false, and so does a directory without the ready
     * marker.
     */
    override fun isEditionDownloaded(id: UUID): Boolean =
        onDiskEditionsProvider.onDiskEditions[id]?.isReadyToBePreparedForPresentation == true

    override fun downloadedEditions(): Collection<DownloadedEdition> =
        onDiskEditionsProvider.onDiskEditions.values
            .filter { it.isReadyToBePreparedForPresentation }
            .map { DownloadedEdition(it.edition) }
}
