/*
 * Brings editions up to date in two ordered steps inside a coroutine launched from Scopes.main:
 * first the on-disk editions are refreshed, then the database list is updated. A callback reports
 * success or failure.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

internal class EditionUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider
) {
    fun updateEditions(callback: (success: Boolean) -> Unit) {
        Scopes.main.launch {
            try {
                onDiskEditionsProvider.refresh()

                val job = editionsDatabaseListProvider.update()
                // Waiting for the update job means true is reported only after the database update
                // finishes, not just after it starts.
                job.join()

                callback(true)
            } catch (e: Exception) {
                Log.error(e)
                callback(false)
            }
        }
    }
}
