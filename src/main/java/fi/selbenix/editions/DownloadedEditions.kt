package fi.selbenix.editions

import java.util.UUID

/**
 * An edition whose files are on disk.
 */
data class DownloadedEdition(val edition: Edition)

interface DownloadedEditionsProvider {
    fun isEditionDownloaded(id: UUID): Boolean

    fun downloadedEditions(): Collection<DownloadedEdition>
}

interface DownloadedEditionsManager {
    /**
     * Deletes the files of the edition; completion gets whether anything was deleted.
     */
    fun deleteEdition(id: UUID, completion: (Boolean) -> Unit)

    suspend fun deleteEditionAsync(id: UUID): Boolean
}
