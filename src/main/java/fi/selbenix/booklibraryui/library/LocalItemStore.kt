/*
 * Stores LocalItem records as one JSON file per guid in a data directory, doing all disk work on a
 * background scheduler and delivering results on a main scheduler. load reads and parses every
 * file, then deletes from disk any item whose ids match none of the supplied collections, and
 * emits the rest. save and delete subscribe internally and only log the outcome. file() builds the
 * path for every save, delete and prune, so all three address the same file for a guid.
 */
package fi.selbenix.booklibraryui.library

import com.google.gson.Gson
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

class LocalItemStore(
    private val dataDirectory: File,
    private val gson: Gson,
    mainExecutor: Executor,
    backgroundExecutor: Executor
) {

    /**
     * Both schedulers wrap executors supplied by the caller, so whoever constructs the store
     * decides which threads are used.
     */
    private val mainScheduler: Scheduler = Schedulers.from(mainExecutor)
    private val backgroundScheduler: Scheduler = Schedulers.from(backgroundExecutor)

    // Operations

    fun load(
        epubIds: Collection<Guid>,
        audiobookIds: Collection<Guid>,
        editionsIds: Collection<UUID>,
        epub3Ids: Collection<Guid>
    ): Single<List<LocalItem>> {
        // Starting from Unit and switching with observeOn makes the directory scan run at
        // subscription time, on the background executor.
        return Single
            .just(Unit)
            .observeOn(backgroundScheduler)
            .map {
                @Suppress("UnnecessaryVariable")
                val directory = dataDirectory
                // A null from listFiles becomes an empty list, and files whose contents come back
                // null or fail to parse are skipped, so one bad file does not fail the whole load.
                directory
                    .listFiles()
                    ?.toList()
                    .orEmpty()
                    .mapNotNull { file ->
                        Helpers.loadStringFromDisk(file)?.let { json ->
                            try {
                                gson.fromJson(json, LocalItem::class.java)
                            } catch (e: Throwable) {
                                Log.warn(e)
                                null
                            }
                        }
                    }
            }
            .map { localItems ->
                // Items that match none of the known ids are removed from disk
                val validLocalItems = mutableListOf<LocalItem>()
                val invalidLocalItems = mutableListOf<LocalItem>()
                // An item is kept if any single check matches; for example, a guid found only in
                // audiobookIds is enough. editionsId is compared only against editionsIds.
                localItems.forEach { localItem ->
                    if (localItem.guid !in epubIds &&
                        localItem.guid !in audiobookIds &&
                        localItem.editionsId !in editionsIds &&
                        localItem.guid !in epub3Ids
                    ) {
                        invalidLocalItems += localItem
                    } else {
                        validLocalItems += localItem
                    }
                }

                // Pruning runs inside the load pipeline, so subscribing to load deletes files on
                // disk, and the results of those deletions are ignored.
                deleteItems(invalidLocalItems)

                validLocalItems.toList()
            }
            .observeOn(mainScheduler)
    }

    fun save(localItem: LocalItem) {
        Single
            .just(localItem)
            .observeOn(backgroundScheduler)
            .map {
                @Suppress("UnnecessaryVariable")
                val savedLocalItem = it
                val json = gson.toJson(savedLocalItem)
                Helpers.saveStringToDisk(file(savedLocalItem.guid), json)
            }
            .observeOn(mainScheduler)
            .subscribeBy(
                onSuccess = { success -> Log.debug { "Local item '$localItem' saved with success: $success" } }
            )
    }

    private fun deleteItems(items: List<LocalItem>) {
        // The path comes from each parsed item's guid, not from the name of the file it was read
        // from.
        items.map { file(it.guid) }.forEach { it.delete() }
    }

    fun delete(guid: Guid) {
        Single
            .just(guid)
            .observeOn(backgroundScheduler)
            .map { file(it).delete() }
            .observeOn(mainScheduler)
            .subscribeBy(
                onSuccess = { success -> Log.debug { "Local item '$guid' deleted with success: $success" } }
            )
    }

    // Helpers

    private fun file(guid: Guid): File {
        // Saving the same guid again overwrites its existing file.
        return File(dataDirectory, "$guid.json")
    }
}
