/*
 * Wraps a CatalogDatabase and its updater behind suspend calls, sharing one Mutex with the
 * database so reads and the reopen after an update do not overlap. update() refreshes the catalogs
 * through CatalogDatabaseUpdater, reopens the database on success and signals updateFlow. Reads
 * switch to the fs context and take the same lock, except the two editions calls that return a
 * Paginator, which call the database directly. Construction opens the database once and logs a
 * failure instead of throwing.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.Paginator
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class EditionsDatabaseListProvider(
    catalogsDatabasePath: String,
    editionsIssueListUrlTemplate: String,
    editionOrgs: List<String>,
    downloadQueue: IUrlDownloadQueue
) {

    private val mutex = Mutex()
    /**
     * Replay and buffer of one with DROP_OLDEST mean emit never suspends, and a collector that
     * subscribes late still sees the latest update signal.
     */
    private val mutableUpdateFlow = MutableSharedFlow<Unit>(1, 1, BufferOverflow.DROP_OLDEST)
    val updateFlow: SharedFlow<Unit> = mutableUpdateFlow.asSharedFlow()

    private val catalogDatabase = CatalogDatabase(editionOrgs, catalogsDatabasePath, mutex)

    init {
        try {
            catalogDatabase.open()
        } catch (e: Throwable) {
            Log.warn(e)
        }
    }

    /**
     * Builds one URL per organization by replacing "{{org}}" in the template; org "a" with
     * template "x/{{org}}/y" gives "x/a/y".
     */
    private val catalogDatabaseUpdater = CatalogDatabaseUpdater(
        editionOrgs.associateWith { editionsIssueListUrlTemplate.replace("{{org}}", it) },
        UrlAsyncFactory(downloadQueue),
        catalogDatabase
    )

    /**
     * Holds the running update so that a concurrent update() call returns this job instead of
     * starting a second one.
     */
    private var catalogUpdateJob: Job? = null

    suspend fun update() =
        withOuterScopeContext(fsWriteContext) {
            // A stored job is returned as is; otherwise a new job is launched, stored through
            // also, and cleared in finally however it ends.
            catalogUpdateJob ?: launchWithOuterScope {
                try {
                    val updateSuccess = catalogDatabaseUpdater.update()

                    if (updateSuccess) {
                        mutex.withLock {
                            // The reopen is done under the lock so that locked readers never run
                            // against a database that is being reopened.
                            catalogDatabase.open()
                            Log.debug { "Finished updating local catalog databases" }
                            mutableUpdateFlow.emit(Unit)
                        }
                    } else {
                        Log.debug { "Catalog databases not updated" }
                    }
                } finally {
                    catalogUpdateJob = null
                }
            }.also { catalogUpdateJob = it }
        }

    suspend fun editionCounts(productTags: List<String>?) = withContext(CoroutineContexts.fs) {
        // Tags that ProductTag.from cannot parse are dropped, and a null list stays null.
        mutex.withLock { catalogDatabase.editionCounts(productTags?.mapNotNull { ProductTag.from(it) }) }
    }

    fun editions(productTags: List<String>?, from: Date?, to: Date?, limit: Int?): Paginator =
        catalogDatabase.editions(productTags?.mapNotNull { ProductTag.from(it) }, from, to, limit)

    fun editions(title: String, productTag: String, limit: Int?): Paginator =
        ProductTag.from(productTag)?.let {
            catalogDatabase.editions(title, it, limit)
        } ?: EmptyPaginator()

    suspend fun edition(editionId: UUID) =
        withContext(CoroutineContexts.fs) {
            mutex.withLock { catalogDatabase.edition(editionId) }
        }

    suspend fun products() = withContext(CoroutineContexts.fs) {
        mutex.withLock { catalogDatabase.products() }
    }
}
