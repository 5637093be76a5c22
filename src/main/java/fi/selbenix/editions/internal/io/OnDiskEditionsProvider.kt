package fi.selbenix.editions.internal.io

import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.reader.LibraryIssue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

/**
 * An edition whose issue directory is on disk. It counts as downloaded once the issue is ready to
 * be prepared for presentation.
 */
data class OnDiskEdition(val edition: Edition, val isReadyToBePreparedForPresentation: Boolean)

/**
 * Knows which editions have files on disk: the issue directories (named by edition id) that the
 * catalog still lists.
 */
class OnDiskEditionsProvider(
    private val context: Context,
    private val uiExecutor: Executor,
    private val fsExecutor: Executor,
    private val storageOption: StorageOption,
    private val editionProvider: EditionProvider,
) {
    @Volatile
    var onDiskEditions: Map<UUID, OnDiskEdition> = emptyMap()
        private set

    private val mutableOnDiskEditionFlow = MutableStateFlow<List<OnDiskEdition>>(emptyList())
    val onDiskEditionFlow: StateFlow<List<OnDiskEdition>> = mutableOnDiskEditionFlow.asStateFlow()

    /**
     * The directory of an edition's files.
     */
    fun issueDirectory(id: UUID): File? = DataStorage.issuesCacheDir(context, storageOption)?.let { File(it, id.toString()) }

    /**
     * Reads the issue directories again; callback runs on the main thread once the state is new.
     */
    fun refresh(callback: (() -> Unit)? = null) {
        fsExecutor.execute {
            val found = DataStorage.issuesCacheDir(context, storageOption)
                ?.listFiles()
                ?.filter { it.isDirectory }
                ?.mapNotNull { dir ->
                    val id = try {
                        UUID.fromString(dir.name)
                    } catch (e: IllegalArgumentException) {
                        return@mapNotNull null
                    }
                    id to File(dir, LibraryIssue.IS_READY_FOR_PREPARATION_FILE_NAME).exists()
                }
                .orEmpty()
            uiExecutor.execute { lookUpEditions(found, callback) }
        }
    }

    private fun lookUpEditions(found: List<Pair<UUID, Boolean>>, callback: (() -> Unit)?) {
        val result = LinkedHashMap<UUID, OnDiskEdition>()
        var remaining = found.size
        val finish = {
            onDiskEditions = result
            mutableOnDiskEditionFlow.value = result.values.toList()
            callback?.invoke()
        }
        if (remaining == 0) {
            finish()
            return
        }
        found.forEach { (id, ready) ->
            editionProvider.edition(id) { edition ->
                if (edition != null) {
                    result[id] = OnDiskEdition(edition, ready)
                }
                remaining--
                if (remaining == 0) {
                    finish()
                }
            }
        }
    }
}
