/*
 * Deletes a downloaded edition and then announces it on deletedEditionFlow, emitting from
 * Scopes.main.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Scopes
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EditionsDeleter(
    private val downloadedEditionsManager: DownloadedEditionsManager,
) {
    /**
     * No replay or buffer is set, so collectors that subscribe later miss earlier deletions.
     */
    private val deletedEditionMutableFlow = MutableSharedFlow<Edition>()
    val deletedEditionFlow: SharedFlow<Edition> = deletedEditionMutableFlow.asSharedFlow()

    suspend fun deleteEdition(edition: Edition) {
        downloadedEditionsManager.deleteEditionAsync(edition.id)
        // The emit runs in a separate coroutine, so deleteEdition returns without waiting for
        // collectors.
        Scopes.main.launch {
            deletedEditionMutableFlow.emit(edition)
        }
    }
}
