/*
 * Keeps a snapshot of the editions stored on disk, each paired with its database record, and
 * reconciles that snapshot against the database whenever the database list signals an update. Two
 * flows collected on the main scope drive it. The on-disk flow rebuilds the snapshot map. The
 * database update flow runs checkUpdates. Editions that were removed or changed are reported once
 * through editionsDidUpdate by id, then deleted, and changed ones are downloaded again through the
 * presenter.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.UUID
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class OnDiskEditionsUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsManager: DownloadedEditionsManagerImpl,
    private val editionPresenter: EditionPresenterImpl,
    private val editionsDidUpdate: (Set<UUID>) -> Unit,
) {

    /**
     * Keys are ids of on-disk editions; each value is the database record found when the on-disk
     * list last emitted, or null if there was none then, and it only changes on the next on-disk
     * emission.
     */
    var onDiskEditions: Map<UUID, Edition?> = mapOf()

    init {
        editionsDatabaseListProvider.updateFlow.onEach {
            checkUpdates()
        }.launchIn(Scopes.main)

        onDiskEditionsProvider.onDiskEditionFlow.onEach { newOnDiskEditions ->
            onDiskEditions = newOnDiskEditions.associate {
                // Stores the database's record rather than the on-disk one, so the version checks
                // below compare an earlier database lookup with a fresh one.
                it.edition.id to editionsDatabaseListProvider.edition(it.edition.id)
            }
        }.launchIn(Scopes.main)
    }

    // Compares the on-disk editions with the database and deletes or re-downloads the ones that changed.
    private suspend fun checkUpdates() {
        val editionsInDb = onDiskEditions.keys.associateWith {
            editionsDatabaseListProvider.edition(it)
        }

        // Removal is decided by the fresh lookup being null, not by the stored snapshot.
        val removedEditions = editionsInDb.filter { it.value == null }.keys
        // Example: a snapshot packageVersion of 3 against a current 4 marks the edition, and the
        // snapshot record is what gets kept; a null on either side never counts as a change.
        val invalidatedArchivesEditions = onDiskEditions.filter {
            editionsInDb[it.key] != null && it.value != null && it.value?.packageVersion != editionsInDb[it.key]?.packageVersion
        }.values.filterNotNull()

        val invalidatedIndexEditions = onDiskEditions.filter {
            editionsInDb[it.key] != null && it.value != null && it.value?.metadataVersion != editionsInDb[it.key]?.metadataVersion
        }.values.filterNotNull()

        // Removed editions are only deleted here and are not downloaded again.
        removedEditions.forEach { downloadedEditionsManager.deleteEditionAsync(it) }

        if (removedEditions.isNotEmpty()) {
            removedEditions.forEach {
                RichieErrorReporting.addBreadcrumb("Deleted edition: $it")
            }
        }
        if (invalidatedArchivesEditions.isNotEmpty()) {
            invalidatedArchivesEditions.forEach {
                RichieErrorReporting.addBreadcrumb("Updated archive for edition: ${it.id} (${it.title}, ${it.productTag}")
            }
        }
        if (invalidatedIndexEditions.isNotEmpty()) {
            invalidatedIndexEditions.forEach {
                RichieErrorReporting.addBreadcrumb("Updated metadata for edition: ${it.id} (${it.title}, ${it.productTag}")
            }
        }
        if (removedEditions.isNotEmpty() || invalidatedArchivesEditions.isNotEmpty() || invalidatedIndexEditions.isNotEmpty()) {
            // This is a set of ids, so an edition that is both removed and changed, or changed in
            // both package and metadata, is reported once.
            editionsDidUpdate(removedEditions + invalidatedArchivesEditions.map { it.id } + invalidatedIndexEditions.map { it.id })
        }
        // Each edition is deleted, the on-disk list is refreshed, and then it is downloaded; a
        // failed download is only logged, so the loop goes on to the next edition.
        invalidatedArchivesEditions.forEach {
            downloadedEditionsManager.deleteEditionAsync(it.id)
            onDiskEditionsProvider.refresh()
            try {
                editionPresenter.downloadEdition(it)
            } catch (error: Throwable) {
                Log.warn(error)
            }
        }
        invalidatedIndexEditions.forEach {
            downloadedEditionsManager.deleteEditionAsync(it.id)
            onDiskEditionsProvider.refresh()
            try {
                editionPresenter.downloadEdition(it)
            } catch (error: Throwable) {
                Log.warn(error)
            }
        }
    }
}
